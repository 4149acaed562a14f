/*
 * Wraps the line display calls of CsjPosLib with call logging and returns each result unchanged.
 * When logging is on, each wrapper logs the method name and its arguments before the call, then
 * the result after it. The logger starts off, so nothing is logged until setLog gives a level
 * above 0. The enabled check before each log call also keeps the argument text from being built
 * while logging is off.
 */
package com.norvazo.csjposlib.printer;

import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.log.Logger;

/**
 * The line display API over CsjPosLib, as LoggingPrinter is the scanner's over CsjPosLibBase:
 * the calls whose names differ hand on to the *Lib methods (the others are CsjPosLib's own), and
 * setLog turns on the logging of these calls.
 */
public class LineDisplayBase extends CsjPosLib {

	private Logger logger = new Logger("");

	public int connect(int connectType, UsbDevice usbDevice) {
		// The device object is logged as the fixed text [UsbDevice], not its fields. The result
		// line of every connect adds the value getLastError returns right after the call.
		if (logger.enabled) logger.log("connect", connectType, "[UsbDevice]");
		int result = super.connectLib(connectType, usbDevice);
		if (logger.enabled) logger.log("connect", result, super.getLastError());
		return result;
	}

	public int connect(int connectType, String address) {
		if (logger.enabled) logger.log("connect", connectType, address);
		int result = super.connectLib(connectType, address);
		if (logger.enabled) logger.log("connect", result, super.getLastError());
		return result;
	}

	public int connect(int connectType, String address, int port) {
		if (logger.enabled) logger.log("connect", connectType, address, port);
		int result = super.connectLib(connectType, address, port);
		if (logger.enabled) logger.log("connect", result, super.getLastError());
		return result;
	}

	public int connect(int connectType, String address, int port, int timeout) {
		if (logger.enabled) logger.log("connect", connectType, address, port, timeout);
		int result = super.connectLib(connectType, address, port, timeout);
		if (logger.enabled) logger.log("connect", result, super.getLastError());
		return result;
	}

	public int disconnect() {
		// With no arguments Logger writes disconnect(), and for a result of 0 the second line
		// reads disconnect(0).
		if (logger.enabled) logger.log("disconnect");
		int result = super.disconnectLib();
		if (logger.enabled) logger.log("disconnect", result);
		return result;
	}

	public int displayText(String text) {
		return displayText(text, false);
	}

	/**
	 * For displayText("AB", false) returning 0, the log gets displayText(AB, false) and then
	 * displayText(0).
	 */
	public int displayText(String text, boolean reverse) {
		if (logger.enabled) logger.log("displayText", text, reverse);
		int result = super.displayTextLib(text, reverse);
		if (logger.enabled) logger.log("displayText", result);
		return result;
	}

	/** Clears with mode 0. */
	public int clearDisplay() {
		return clearDisplay(0);
	}

	public int clearDisplay(int mode) {
		if (logger.enabled) logger.log("clearDisplay", mode);
		int result = super.clearDisplayLib(mode);
		if (logger.enabled) logger.log("clearDisplay", result);
		return result;
	}

	/** Cursor type 0 (cursor off), the displays' power-on setting. */
	public int setCursorType() {
		return setCursorType(0);
	}

	public int setCursorType(int type) {
		if (logger.enabled) logger.log("setCursorType", type);
		int result = super.setCursorTypeLib(type);
		if (logger.enabled) logger.log("setCursorType", result);
		return result;
	}

	/**
	 * Takes the same settings as EscPosPrinterBase.setLog and affects only this object's logger.
	 */
	public void setLog(int level, String path, int size) {
		logger.log(level, path, size);
	}
}
