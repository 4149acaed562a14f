/*
 * Defers one print: it holds either a bitmap or raw bytes and, when run, hands it to the
 * PrintService singleton, dropping any exception the call raises.
 */
package uy.com.dormelin.prewebapp.print.impl;

import android.graphics.Bitmap;

import uy.com.dormelin.prewebapp.print.PrintService;

class DelayedPrintJob implements Runnable {

    private Bitmap bm;
    private byte[] data;

    public DelayedPrintJob(Bitmap bm) {
        this.bm = bm;
    }

    public DelayedPrintJob(byte[] data) {
        this.data = data;
    }

    @Override
    public void run() {
        try {
            // A bitmap takes precedence; otherwise the byte array is sent.
            if (bm != null)
                PrintService.getInstance().printImage(this.bm);
            else
                PrintService.getInstance().printRaw(this.data);
        } catch (Exception ex) {

        }
    }

}
