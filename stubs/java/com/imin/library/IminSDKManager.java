package com.imin.library;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the iMin device SDK's (com.imin.library, not served by any package registry)
 * IminSDKManager: the cash drawer and the customer LCD. Keeps how many times the drawer was opened
 * and the image the LCD shows.
 */
public class IminSDKManager {

    public static volatile int cashBoxOpened = 0;
    /** The image on the LCD; null until one is sent to an initialized LCD. */
    public static volatile Bitmap lcdBitmap;
    private static volatile boolean lcdInitialized = false;

    public static void opencashBox() {
        cashBoxOpened++;
    }

    /** flag 1 initializes the LCD (the SDK's other flags wake, sleep and clear it). */
    public static void sendLCDCommand(Context context, int flag) {
        if (flag == 1) lcdInitialized = true;
    }

    public static void sendLCDBitmap(Context context, Bitmap bitmap) {
        if (lcdInitialized) lcdBitmap = bitmap;
    }
}
