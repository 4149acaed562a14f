package com.imin.printer;

/**
 * Stand-in for the iMin printer SDK's (com.imin.printer, not served by any package registry)
 * printer service interface; what it prints is kept in PrinterHelper.received.
 */
public class INeoPrinterService {
    public void sendRAWData(int length, byte[] data, INeoPrinterCallback callback) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, 0, bytes, 0, length);
        PrinterHelper.received.add(bytes);
        callback.onRunResult(true);
    }
}
