/*
 * Exposes LoggingPrinter's connection and event-callback methods as a public scanner class,
 * forwarding every argument unchanged and returning the base result as is.
 */
package com.norvazo.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.printer.LoggingPrinter;

/**
 * Represents a class to retrieve data from a scanner
 *
 */
public class Scanner extends LoggingPrinter {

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
	public void setLog(int setLevel, String setPath, int initiate) {
		super.setLog(setLevel, setPath, initiate);
	}

	/**
	 * The disableByte array goes to the base with the listener; the one-argument overload below
	 * calls the base form without it.
	 */
	@Override
	public int setDataEventCallback(DataListener dataEventListener, byte[] disableByte){
		return super.setDataEventCallback(dataEventListener, disableByte);
	}

	@Override
	public int setDataEventCallback(DataListener dataEventListener){
		return super.setDataEventCallback(dataEventListener);
	}

	@Override
	public int setStatusUpdateEventCallback(StatusUpdateListener statusUpdateListener){
		return super.setStatusUpdateEventCallback(statusUpdateListener);
	}

}
