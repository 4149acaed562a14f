/*
 * Each method returns the bytes of one printer command for the caller to append to a
 * CommandBuffer; nothing is sent from here. ReceiptFormatter maps the print text's escape
 * sequences and its page items onto these methods, and PrinterController holds the set in use for
 * one printer.
 */
package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.core.error.PrinterException;

/**
 * The commands of one printer command language (PrinterCommands: ESC/POS).
 */
public interface CommandSet
{
	byte[] setLineSpacing(int spacing);
	byte[] setCodePage(int codePage);
	byte[] setRightSpacing(int spacing) throws PrinterException;
	byte[] setLeftMargin(int margin);
	byte[] setDoubleStrikeOn();
	byte[] setDoubleStrikeOff();
	byte[] setUnderlineOff() throws PrinterException;
	byte[] selectQrModel2();
	byte[] selectQrModel1();
	byte[] setInvertOn();
	byte[] setInvertOff();
	byte[] alignLeft();
	byte[] alignRight();
	byte[] alignCenter();
	byte[] enableKanjiMode();
	byte[] setUpsideDownOn();
	byte[] setUpsideDownOff();
	byte[] queryPrinterStatus();
	byte[] enableAutoStatusBack();
	byte[] printBuffer();
	byte[] printRaster(byte[] data, int width, int height) throws PrinterException;
	byte[] setCharacterSize(int width, int height);
	byte[] printBitmap(byte[] data, int width, int height) throws PrinterException;
	byte[] setCharacterScale(int horizontal, int vertical) throws PrinterException;
	byte[] setMotionUnits(int horizontal, int vertical);
	byte[] printNvGraphic(int number, int mode);
	/**
	 * ReceiptFormatter passes 100 when the cut sequence gives no number.
	 */
	byte[] setCut(int percent) throws PrinterException;
	byte[] feedAndCut(int percent) throws PrinterException;
	byte[] printAndFeedLines(int lines) throws PrinterException;
	byte[] printAndFeedDots(int dots);
	byte[] setFontTypeface(int typeface) throws PrinterException;
	byte[] setUnderline(int thickness) throws PrinterException;
	/**
	 * ReceiptFormatter calls this with the earlier rotation before the turned pages and with 1
	 * after them.
	 */
	byte[] setCompositeMode(int mode);
	byte[] softReset();
	byte[] hardReset();
	byte[] initCommand();
	byte[] prepareLine();
	byte[] beginBitmap();
	byte[] beginBarcode();
	byte[] setBarcodeMode();
	/**
	 * Receives the dot position when an image or barcode alignment is 0 or more.
	 */
	byte[] setAbsolutePosition(int position);
	byte[] setBitImageMode(int mode);
}
