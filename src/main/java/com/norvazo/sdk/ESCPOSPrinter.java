/*
 * Exposes EscPosPrinterBase's printer operations as a public SDK class. Each method here overrides
 * a base method, passes its arguments through unchanged and returns the base result as is. It adds
 * no state and no checks, so call order, result codes and side effects all come from the base
 * class.
 */
package com.norvazo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.printer.EscPosPrinterBase;

/**
 * Represents a class to print commands to a printer using a POSPrinter interface
 *
 */
public class ESCPOSPrinter extends EscPosPrinterBase {

	/**
	 * This and the next three connect overloads forward type with an address or a UsbDevice; the
	 * longer forms add timeout and optionReserve, and each behaves exactly like the matching base
	 * overload.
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

	/**
	 * Both status forms return the base code unchanged; how optionType changes the query is
	 * decided in the base class.
	 */
	@Override
	public int status() {
		return super.status();
	}

	@Override
	public int status(int optionType) {
		return super.status(optionType);
	}

	@Override
	public int printerCheck() {
		return super.printerCheck();
	}

	@Override
	public int clearOutput() {
		return super.clearOutput();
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

	/**
	 * resultCode is a one-element out array that the base call fills; the address array comes back
	 * as the base built it.
	 */
	@Override
	public String[] searchESCPOSPrinter(int type, int searchtime, int[] resultCode){
		return super.searchESCPOSPrinter(type, searchtime, resultCode);
	}

	@Override
	public int writeData(byte[] data) {
		return super.writeData(data);
	}

	@Override
	public int printData(byte[] data) {
		return super.printData(data);
	}
	
	/**
	 * resultLength is an out array handed to the base; the returned bytes are passed on without
	 * copying or trimming.
	 */
	@Override
	public byte[] readData(int length, int[] resultLength){
		return super.readData(length, resultLength);
	}

	/**
	 * The RecLineSpacing and RecLineWidth getters and setters each go straight to their base
	 * accessor.
	 */
	@Override
	public int getRecLineSpacing() {
		return super.getRecLineSpacing();
	}
	
	@Override
	public int getRecLineWidth() {
		return super.getRecLineWidth();
	}

	@Override
	public int setRecLineSpacing(int value) {
		return super.setRecLineSpacing(value);
	}

	@Override
	public int setRecLineWidth(int value) {
		return super.setRecLineWidth(value);
	}

	/**
	 * getMapmode calls the base getMapMode, so it returns the same value as the getMapMode
	 * override further down.
	 */
	@Override
	public int getMapmode() {
		return super.getMapMode();
	}

	@Override
	public int unitFeed(int value) {
		return super.unitFeed(value);
	}

	@Override
	public int markFeed(int type) {
		return super.markFeed(type);
	}

	/**
	 * printBitmap has nine overloads: a byte array, a Bitmap or a file path, each taking width
	 * alone, with alignment, or with alignment and bright.
	 */
	@Override
	public int printBitmap(byte[] data, int width) {
		return super.printBitmap(data, width);
	}

	@Override
	public int printBitmap(byte[] data, int width, int alignment) {
		return super.printBitmap(data, width, alignment);
	}

	@Override
	public int printBitmap(byte[] data, int width, int alignment, int bright) {
		return super.printBitmap(data, width, alignment, bright);
	}

	@Override
	public int printBitmap(Bitmap bitmap, int width) {
		return super.printBitmap(bitmap, width);
	}

	@Override
	public int printBitmap(Bitmap bitmap, int width, int alignment) {
		return super.printBitmap(bitmap, width, alignment);
	}

	@Override
	public int printBitmap(Bitmap bitmap, int width, int alignment, int bright) {
		return super.printBitmap(bitmap, width, alignment, bright);
	}

	@Override
	public int printBitmap(String path, int width) {
		return super.printBitmap(path, width);
	}

	@Override
	public int printBitmap(String path, int width, int alignment) {
		return super.printBitmap(path, width, alignment);
	}

	@Override
	public int printBitmap(String path, int width, int alignment, int bright) {
		return super.printBitmap(path, width, alignment, bright);
	}

	@Override
	public int printNormal(String data) {
		return super.printNormal(data);
	}

	@Override
	public int printText(String data, int fontSize, int blank, int blankSize) {
		return super.printText(data, fontSize, blank, blankSize);
	}

	/**
	 * The Typeface object and all layout arguments pass through unchanged.
	 */
	@Override
	public int printTextLocalFont(String data, int lineSpace, Typeface typeface, int textSize, int align, int style, int textDelay) {
		return super.printTextLocalFont(data, lineSpace, typeface, textSize, align, style, textDelay);
	}

	@Override
	public int printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) {
		return super.printBarCode(data, symbology, height, width, alignment, textPosition);
	}

	@Override
	public int printPDF417(String data, int width, int height, int colIndex, int rowIndex, int level, int type) {
		return super.printPDF417(data, width, height, colIndex, rowIndex, level, type);
	}

	@Override
	public int printPaddingText(String data, int blankSize, int width, int height, int font) {
		return super.printPaddingText(data, blankSize, width, height, font);
	}

	/**
	 * The first argument, named path, is forwarded as is along with the size and symbology values.
	 */
	@Override
	public int printGS1DataBarStacked(String path, int width, int height, int symbology, int stackedRownumber) {
		return super.printGS1DataBarStacked(path, width, height, symbology, stackedRownumber);
	}

	@Override
	public int printQRCode(String data, int width, int height, int alignment) {
		return super.printQRCode(data, width, height, alignment);
	}

	/**
	 * The four page-mode setters here pair with the getters near the end of the class, and each
	 * goes straight to its base method.
	 */
	@Override
	public int setPageModePrintDirection(int value) {
		return super.setPageModePrintDirection(value);
	}

	@Override
	public int setPageModePrintArea(String value) {
		return super.setPageModePrintArea(value);
	}

	@Override
	public int setPageModeHorizontalPosition(int value) {
		return super.setPageModeHorizontalPosition(value);
	}

	@Override
	public int setPageModeVerticalPosition(int value) {
		return super.setPageModeVerticalPosition(value);
	}

	@Override
	public int watermarkPrint(int lineSpace, int wmLines, int blank, int mode, int textDelay){
		return super.watermarkPrint(lineSpace, wmLines, blank, mode, textDelay);
	}

	@Override
	public int transactionPrint(int mode){
		return super.transactionPrint(mode);
	 }

	@Override
	public int pageModePrint(int value) {
		return super.pageModePrint(value);
	}

	/**
	 * setNVBitmap has two overloads, one with bright and one without; printNVBitmap takes only an
	 * index.
	 */
	@Override
	public int setNVBitmap(int index, String path, int width, int bright) {
		return super.setNVBitmap(index, path, width, bright);
	}

	@Override
	public int setNVBitmap(int index, String path, int width) {
		return super.setNVBitmap(index, path, width);
	}
	
	@Override
	public int printNVBitmap(int index) {
		return super.printNVBitmap(index);
	}

	@Override
	public int rotatePrint(int value) {
		return super.rotatePrint(value);
	}

	/**
	 * getPageModeArea and getPageModePrintArea call two separate base methods, each returning its
	 * own string.
	 */
	@Override
	public String getPageModeArea() {
		return super.getPageModeArea();
	}

	@Override
	public String getPageModePrintArea() {
		return super.getPageModePrintArea();
	}

	@Override
	public int getPageModePrintDirection() {
		return super.getPageModePrintDirection();
	}

	@Override
	public int getPageModeHorizontalPosition() {
		return super.getPageModeHorizontalPosition();
	}

	@Override
	public int getPageModeVerticalPosition() {
		return super.getPageModeVerticalPosition();
	}

	@Override
	public int clearPrintArea() {
		return super.clearPrintArea();
	}

	@Override
	public int cutPaper(int value) {
		return super.cutPaper(value);
	}

	@Override
	public int openDrawer(int pin, int ontime) {
		return super.openDrawer(pin, ontime);
	}

	/**
	 * setMapMode and getMapMode forward to the base; the getMapmode spelling above reads the same
	 * value.
	 */
	@Override
	public int setMapMode(int mapmode) {
		return super.setMapMode(mapmode);
	}

	@Override
	public int getMapMode() {
		return super.getMapMode();
	}

	@Override
	public int getPageModeDescriptor() {
		return super.getPageModeDescriptor();
	}

	@Override
	public int getPageModeStation() {
		return super.getPageModeStation();
	}

	/**
	 * setLog returns no result code, since the base method is void.
	 */
	@Override
	public void setLog(int setLevel, String setPath, int initiate){
		super.setLog(setLevel, setPath, initiate);
	}

	@Override
	public int setEncoding(String value) {
		return super.setEncoding(value);
	}

	/**
	 * The result array and the filled resultCode come straight from the base search.
	 */
	@Override
	public CitizenPrinterInfo[] searchCitizenPrinter(int type, int searchtime, int[] resultCode) {
		return super.searchCitizenPrinter(type, searchtime, resultCode);
	}
}
