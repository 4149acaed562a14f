/*
 * Presents the printer calls as one plain API and forwards every call but setLog, with its
 * arguments unchanged, to a single PrinterLib that each instance creates for itself, returning
 * whatever that call returns. No method here checks arguments, catches exceptions or keeps state
 * between calls. The order calls must come in, such as connecting before printing, and the meaning
 * of each return code therefore belong to PrinterLib. setLog is the one call that stays here: it
 * configures this object's own Logger.
 */
package com.norvazo.csjposlib.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.log.Logger;
import com.norvazo.sdk.CitizenPrinterInfo;

/**
 * The printer API of com.norvazo.sdk.ESCPOSPrinter: each call is handed on to a PrinterLib.
 */
public class EscPosPrinterBase {
    /**
     * Created with the object and never replaced, so two EscPosPrinterBase objects never share a
     * PrinterLib or anything it holds.
     */
    private final PrinterLib printerLib = new PrinterLib();
    /**
     * With an empty tag, Logger.write sends lines that have no file path to android.util.Log under
     * the tag CSJPOSLib, with nothing appended.
     */
    private final Logger logger = new Logger("");

    /**
     * The connect overloads differ only in how many of the optional timeout and optionReserve
     * values they pass. Each reaches the connectLib overload of the same shape, and the UsbDevice
     * form takes the place of the address.
     */
    public int connect(int type, String address) {
        return printerLib.connectLib(type, address);
    }

    public int connect(int type, String address, int timeout) {
        return printerLib.connectLib(type, address, timeout);
    }

    public int connect(int type, String address, int timeout, int optionReserve) {
        return printerLib.connectLib(type, address, timeout, optionReserve);
    }

    public int connect(int type, UsbDevice uDevice) {
        return printerLib.connectLib(type, uDevice);
    }

    public int disconnect() {
        return printerLib.disconnectLib();
    }

    public int status() {
        return printerLib.status();
    }

    public int status(int optionType) {
        return printerLib.status(optionType);
    }

    public int printerCheck() {
        return printerLib.printerCheck();
    }

    public int clearOutput() {
        return printerLib.clearOutput();
    }

    public int getVersionCode() {
        return printerLib.getVersionCode();
    }

    public String getVersionName() {
        return printerLib.getVersionName();
    }

    public int setContext(Context context) {
        return printerLib.setContext(context);
    }

    /**
     * The resultCode array is handed over as is, so any value PrinterLib stores into it is what
     * the caller reads afterwards. The same holds for resultLength in readData and resultCode in
     * searchCitizenPrinter.
     */
    public String[] searchESCPOSPrinter(int type, int searchtime, int[] resultCode) {
        return printerLib.searchESCPOSPrinter(type, searchtime, resultCode);
    }

    /**
     * writeData and printData both take raw bytes but reach different PrinterLib methods, so what
     * sets the two apart lies in PrinterLib, not here.
     */
    public int writeData(byte[] data) {
        return printerLib.writeData(data);
    }

    public int printData(byte[] data) {
        return printerLib.printData(data);
    }

    public byte[] readData(int length, int[] resultLength) {
        return printerLib.readData(length, resultLength);
    }

    public int getRecLineSpacing() {
        return printerLib.getRecLineSpacing();
    }

    public int getRecLineWidth() {
        return printerLib.getRecLineWidth();
    }

    public int setRecLineSpacing(int value) {
        return printerLib.setRecLineSpacing(value);
    }

    public int setRecLineWidth(int value) {
        return printerLib.setRecLineWidth(value);
    }

    /**
     * getMapmode and getMapMode further down are the same call: both return printerLib.getMapMode,
     * so either spelling gives the same value.
     */
    public int getMapmode() {
        return printerLib.getMapMode();
    }

    public int unitFeed(int value) {
        return printerLib.unitFeed(value);
    }

    public int markFeed(int type) {
        return printerLib.markFeed(type);
    }

    /**
     * printBitmap takes the image in three forms: a byte array, an android Bitmap or a file path.
     * Each form comes with width alone, with alignment, or with alignment and bright, and all nine
     * overloads go to the printBitmapLib overload with the same parameter types.
     */
    public int printBitmap(byte[] data, int width) {
        return printerLib.printBitmapLib(data, width);
    }

    public int printBitmap(byte[] data, int width, int alignment) {
        return printerLib.printBitmapLib(data, width, alignment);
    }

    public int printBitmap(byte[] data, int width, int alignment, int bright) {
        return printerLib.printBitmapLib(data, width, alignment, bright);
    }

    public int printBitmap(Bitmap bitmap, int width) {
        return printerLib.printBitmapLib(bitmap, width);
    }

    public int printBitmap(Bitmap bitmap, int width, int alignment) {
        return printerLib.printBitmapLib(bitmap, width, alignment);
    }

    public int printBitmap(Bitmap bitmap, int width, int alignment, int bright) {
        return printerLib.printBitmapLib(bitmap, width, alignment, bright);
    }

    public int printBitmap(String path, int width) {
        return printerLib.printBitmapLib(path, width);
    }

    public int printBitmap(String path, int width, int alignment) {
        return printerLib.printBitmapLib(path, width, alignment);
    }

    public int printBitmap(String path, int width, int alignment, int bright) {
        return printerLib.printBitmapLib(path, width, alignment, bright);
    }

    public int printNormal(String data) {
        return printerLib.printNormal(data);
    }

    public int printText(String data, int fontSize, int blank, int blankSize) {
        return printerLib.printText(data, fontSize, blank, blankSize);
    }

    /**
     * The seven arguments keep the same order on both sides. Swapping two of the int parameters
     * here would still compile but hand PrinterLib the wrong values.
     */
    public int printTextLocalFont(String data, int lineSpace, Typeface typeface, int textSize, int align, int style, int textDelay) {
        return printerLib.printTextLocalFont(data, lineSpace, typeface, textSize, align, style, textDelay);
    }

    public int printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) {
        return printerLib.printBarCode(data, symbology, height, width, alignment, textPosition);
    }

    public int printPDF417(String data, int width, int height, int colIndex, int rowIndex, int level, int type) {
        return printerLib.printPDF417(data, width, height, colIndex, rowIndex, level, type);
    }

    public int printPaddingText(String data, int blankSize, int width, int height, int font) {
        return printerLib.printPaddingText(data, blankSize, width, height, font);
    }

    public int printGS1DataBarStacked(String path, int width, int height, int symbology, int stackedRownumber) {
        return printerLib.printGS1DataBarStacked(path, width, height, symbology, stackedRownumber);
    }

    public int printQRCode(String data, int width, int height, int alignment) {
        return printerLib.printQRCode(data, width, height, alignment);
    }

    /**
     * The page mode setters and the matching getters further down each reach the PrinterLib method
     * of the same name, with nothing added in between.
     */
    public int setPageModePrintDirection(int value) {
        return printerLib.setPageModePrintDirection(value);
    }

    public int setPageModePrintArea(String value) {
        return printerLib.setPageModePrintArea(value);
    }

    public int setPageModeHorizontalPosition(int value) {
        return printerLib.setPageModeHorizontalPosition(value);
    }

    public int setPageModeVerticalPosition(int value) {
        return printerLib.setPageModeVerticalPosition(value);
    }

    public int watermarkPrint(int lineSpace, int wmLines, int blank, int mode, int textDelay) {
        return printerLib.watermarkPrint(lineSpace, wmLines, blank, mode, textDelay);
    }

    public int transactionPrint(int mode) {
        return printerLib.transactionPrint(mode);
    }

    public int pageModePrint(int value) {
        return printerLib.pageModePrint(value);
    }

    /**
     * The two setNVBitmap overloads differ only by bright. Both go to setNVBitmapLib, and
     * printNVBitmap later takes the same index to print what was stored.
     */
    public int setNVBitmap(int index, String path, int width, int bright) {
        return printerLib.setNVBitmapLib(index, path, width, bright);
    }

    public int setNVBitmap(int index, String path, int width) {
        return printerLib.setNVBitmapLib(index, path, width);
    }

    public int printNVBitmap(int index) {
        return printerLib.printNVBitmap(index);
    }

    public int rotatePrint(int value) {
        return printerLib.rotatePrint(value);
    }

    public String getPageModeArea() {
        return printerLib.getPageModeArea();
    }

    public String getPageModePrintArea() {
        return printerLib.getPageModePrintArea();
    }

    public int getPageModePrintDirection() {
        return printerLib.getPageModePrintDirection();
    }

    public int getPageModeHorizontalPosition() {
        return printerLib.getPageModeHorizontalPosition();
    }

    public int getPageModeVerticalPosition() {
        return printerLib.getPageModeVerticalPosition();
    }

    public int clearPrintArea() {
        return printerLib.clearPrintArea();
    }

    public int cutPaper(int value) {
        return printerLib.cutPaper(value);
    }

    public int openDrawer(int pin, int ontime) {
        return printerLib.openDrawer(pin, ontime);
    }

    public int setMapMode(int mapmode) {
        return printerLib.setMapMode(mapmode);
    }

    public int getMapMode() {
        return printerLib.getMapMode();
    }

    public int getPageModeDescriptor() {
        return printerLib.getPageModeDescriptor();
    }

    public int getPageModeStation() {
        return printerLib.getPageModeStation();
    }

    /**
     * Unlike every other call, this one does not reach PrinterLib. Logger.log turns logging on for
     * setLevel above 0 and writes to setPath, or to android.util.Log when setPath is null or
     * empty. With initiate above 0 the file starts again once it reaches that size: with initiate
     * 1000, the first write after the file has reached 1000 bytes replaces it.
     */
    public void setLog(int setLevel, String setPath, int initiate) {
        logger.log(setLevel, setPath, initiate);
    }

    public int setEncoding(String value) {
        return printerLib.setEncoding(value);
    }

    public CitizenPrinterInfo[] searchCitizenPrinter(int type, int searchtime, int[] resultCode) {
        return printerLib.searchCitizenPrinter(type, searchtime, resultCode);
    }
}
