package com.imin.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the iMin printer SDK's (com.imin.printer, not served by any package registry)
 * PrinterHelper, the client of the iMin printer service (SDK 2). The service is there once
 * initPrinterService has bound it; what it prints is kept in {@link #received}, in order: a Bitmap
 * for each image, a byte[] for each block of raw data.
 */
public class PrinterHelper {

    public static final List<Object> received = Collections.synchronizedList(new ArrayList<>());

    private static final PrinterHelper instance = new PrinterHelper();
    private static INeoPrinterService service;

    public static PrinterHelper getInstance() {
        return instance;
    }

    /** Null until initPrinterService has bound the service. */
    public static INeoPrinterService getNeoPrinterService() {
        return service;
    }

    public void initPrinterService(Context context, InitPrinterCallback callback) {
        service = new INeoPrinterService();
        callback.onConnected();
    }

    /** Unbinds the service: printing needs initPrinterService again. */
    public void deInitPrinterService(Context context) {
        service = null;
    }

    public void printBitmap(Bitmap bitmap, INeoPrinterCallback callback) {
        if (service == null) {
            callback.onRaiseException(-1, "printer service not bound");
            return;
        }
        received.add(bitmap);
        callback.onRunResult(true);
    }
}
