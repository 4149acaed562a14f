package com.norvazo.csjposlib.escpos;

/**
 * An image ready to print: the 1-bit bitmap (rasterMode false) or its raster form, with its size
 * (width in bytes per row, height in rows, and in dots) and alignment (-1 left, -2 center,
 * -3 right, or a position in dots).
 */
final class PrintImage {
    /**
     * ReceiptFormatter treats any negative value other than -2 and -3 as left.
     */
    int alignment;
    int height;
    int width;
    int pixelHeight;
    int pixelWidth;
    boolean rasterMode;
    PrinterBitmap bitmap;
    RasterImage rasterImage;
}
