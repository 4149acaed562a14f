package com.norvazo.csjposlib.escpos;

import com.norvazo.csjposlib.core.error.PrinterException;

/**
 * The commands of one printer command language (PrinterCommands: ESC/POS).
 */
public interface CommandSet
{
	byte[] setLineSpacing(int paramInt);
	byte[] setCodePage(int paramInt);
	byte[] setRightSpacing(int paramInt) throws PrinterException;
	byte[] setLeftMargin(int paramInt);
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
	byte[] printRaster(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws PrinterException;
	byte[] setCharacterSize(int paramInt1, int paramInt2);
	byte[] printBitmap(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws PrinterException;
	byte[] setCharacterScale(int paramInt1, int paramInt2) throws PrinterException;
	byte[] setMotionUnits(int paramInt1, int paramInt2);
	byte[] printNvGraphic(int paramInt1, int paramInt2);
	byte[] setCut(int paramInt) throws PrinterException;
	byte[] feedAndCut(int paramInt) throws PrinterException;
	byte[] printAndFeedLines(int paramInt) throws PrinterException;
	byte[] printAndFeedDots(int paramInt);
	byte[] setFontTypeface(int paramInt) throws PrinterException;
	byte[] setUnderline(int paramInt) throws PrinterException;
	byte[] setCompositeMode(int paramInt);
	byte[] softReset();
	byte[] hardReset();
	byte[] initCommand();
	byte[] prepareLine();
	byte[] beginBitmap();
	byte[] beginBarcode();
	byte[] setBarcodeMode();
	byte[] setAbsolutePosition(int paramInt);
	byte[] setBitImageMode(int paramInt);
}
