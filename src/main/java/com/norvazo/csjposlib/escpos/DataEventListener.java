package com.norvazo.csjposlib.escpos;

/**
 * Receives the data an event device (the scanner) sends.
 */
public interface DataEventListener {
	/**
	 * Each call passes one byte array; the interface sets no encoding.
	 */
	void onDataEvent(byte[] data);
}
