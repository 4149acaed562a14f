package com.imin.printerlib;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the iMin printer SDK's (com.imin.printerlib, not served by any package registry)
 * IminPrintUtils (SDK 1), which drives the built-in printer. Nothing reaches the printer before
 * initPrinter; after it, what the printer gets is kept in {@link #received}, in order: a Bitmap for
 * each image, a byte[] for raw data and for each command (feed ESC J n, partial cut GS V 1).
 */
public class IminPrintUtils {

    public enum PrintConnectType {USB}

    public static final List<Object> received = Collections.synchronizedList(new ArrayList<>());

    private static IminPrintUtils instance;
    private PrintConnectType connectType;

    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) instance = new IminPrintUtils();
        return instance;
    }

    /** Drops the printer's connection; initPrinter opens it again. */
    public void resetDevice() {
        connectType = null;
    }

    public void initPrinter(PrintConnectType type) {
        connectType = type;
    }

    public void printSingleBitmap(Bitmap bitmap) {
        send(bitmap);
    }

    public void sendRAWData(byte[] data) {
        send(data.clone());
    }

    public void printAndFeedPaper(int n) {
        send(new byte[]{0x1B, 0x4A, (byte) n});
    }

    public void partialCut() {
        send(new byte[]{0x1D, 0x56, 0x01});
    }

    private void send(Object job) {
        if (connectType != null) received.add(job);
    }
}
