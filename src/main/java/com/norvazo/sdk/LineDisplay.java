/*
 * Exposes LineDisplayBase's line-display operations as a public SDK class. Each method overrides a
 * base method, forwards its arguments unchanged and returns the base result as is, so state, call
 * order and result codes all live in the base class.
 */
package com.norvazo.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.printer.LineDisplayBase;

/**
 * Represents a class to send commands to a line display
 *
 */
public class LineDisplay extends LineDisplayBase {

	/**
	 * Four connect overloads mirror the base ones: an address with optional timeout and
	 * optionReserve, or a UsbDevice.
	 */
	@Override
	public int connect(int type, String address) {
		return super.connect(type, address);
	}

	@Override
	public int connect(int type, String address, int timeout) {
		return super.connect(type, address, timeout);
	}

	@Override
	public int connect(int type, String address, int timeout, int optionReserve) {
		return super.connect(type, address, timeout, optionReserve);
	}

	@Override
	public int connect(int type, UsbDevice uDevice) {
		return super.connect(type, uDevice);
	}

	@Override
	public int disconnect() {
		return super.disconnect();
	}

	@Override
	public int getVersionCode() {
		return super.getVersionCode();
	}

	@Override
	public String getVersionName() {
		return super.getVersionName();
	}

	@Override
	public int setContext(Context context) {
		return super.setContext(context);
	}

	@Override
	public int writeData(byte[] data) {
		return super.writeData(data);
	}
	
	/**
	 * The resultCode array is an out parameter filled by the base call; the bytes read come back
	 * as is.
	 */
	@Override
	public byte[] readData(int length, int[] resultCode){
		return super.readData(length, resultCode);
	}

	@Override
	public int displayData(byte[] data) {
		return super.displayData(data);
	}

	@Override
	public int displayText(String data) {
		return super.displayText(data);
	}

	/**
	 * This overload adds the async flag; the single-argument form forwards to its own base
	 * overload.
	 */
	@Override
	public int displayText(String data, boolean async) {
		return super.displayText(data, async);
	}

	@Override
	public int clearDisplay() {
		return super.clearDisplay();
	}

	/**
	 * clearDisplay and setCursorType each come in a no-argument form and a mode form, each
	 * forwarded to its matching base method.
	 */
	@Override
	public int clearDisplay(int mode) {
		return super.clearDisplay(mode);
	}

	@Override
	public int displayCheck() {
		return super.displayCheck();
	}

	@Override
	public int blinkDisplay(int timeout) {
		return super.blinkDisplay(timeout);
	}

	@Override
	public int setDisplayMode(int mode) {
		return super.setDisplayMode(mode);
	}

	@Override
	public int setCodePage(int codepage) {
		return super.setCodePage(codepage);
	}

	@Override
	public int setInternationalCharacterset(int characterSet) {
		return super.setInternationalCharacterset(characterSet);
	}

	@Override
	public int setCursorPosition(int x, int y) {
		return super.setCursorPosition(x, y);
	}

	@Override
	public int setCursorType() {
		return super.setCursorType();
	}

	@Override
	public int setCursorType(int mode) {
		return super.setCursorType(mode);
	}

	@Override
	public int initializeDisplay() {
		return super.initializeDisplay();
	}

	@Override
	public int moveCursor(int x, int y) {
		return super.moveCursor(x,y);
	}

	@Override
	public int setDisplayConfig(int value) {
		return super.setDisplayConfig(value);
	}

	/**
	 * void, so no result code is returned.
	 */
	@Override
	public void setLog(int setLevel, String setPath, int initiate){
		super.setLog(setLevel, setPath, initiate);
	}

	@Override
	public int setEncoding(String value) {
		return super.setEncoding(value);
	}
}
