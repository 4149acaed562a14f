/*
 * Declares what a concrete printer device must supply on top of BasePrinter: teardown, encoding,
 * status queries, raw and formatted output, drawer control, reading, feeding and print-area setup.
 * Status-style methods return int codes without checked exceptions. Output, read and setup methods
 * may throw PrinterException.
 */
package com.norvazo.csjposlib.printer;

import com.norvazo.csjposlib.core.error.PrinterException;
import com.norvazo.csjposlib.escpos.BasePrinter;

abstract class PrinterDevice extends BasePrinter {
	/**
	 * Protected so subclasses can fill these in; nothing here reads them.
	 */
	protected int model;
	protected String address;
	protected boolean withEpson;

	public abstract int disconnect();
	
	public abstract int setEncoding(String encoding);
	
	public abstract int printerCheck();
	
	public abstract int status();
	
	public abstract int status(int interval);
		
	public abstract int printNVBitmap(int bitmapNumber) throws PrinterException;
		
	public abstract int writeData(byte[] data) throws PrinterException ;
		
	public abstract void initPrinter() throws PrinterException;

	public abstract int printData(byte[] data) throws PrinterException ;
	
	public abstract int printText(String data, int controlCode, int width, int height) throws PrinterException ;
	
	public abstract int printPaddingText(String data, int alignment, int width, int controlCode, int paddingCode) throws PrinterException;
	
	public abstract int openDrawer(int pin, int onTime) throws PrinterException;
	
	public abstract byte[] readData(int size) throws PrinterException ;
		
	public abstract int unitFeed(int value) throws PrinterException ;
	
	public abstract void setPrintArea(int x, int y, int width, int height, int offsetY) throws PrinterException ;
	
	public abstract void setRecLineWidth(int recLineWidth) throws PrinterException ;
}
