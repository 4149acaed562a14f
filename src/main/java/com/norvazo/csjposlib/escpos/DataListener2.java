package com.norvazo.csjposlib.escpos;

/**
 * Receives the data an event device (the scanner) sends.
 */
public interface DataListener2 {
	void onDataEvent(byte[] data);
}
