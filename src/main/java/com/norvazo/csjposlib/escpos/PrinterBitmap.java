/*
 * Turns an Android Bitmap, an image file path or encoded image bytes into printer raster data.
 * Each constructor scales the image to the requested dot width while keeping the aspect ratio. It
 * then copies the image into a bottom-up, row-padded 24-bit BGR buffer, with transparent pixels
 * made white, and converts that buffer once into either a 1-bit raster (ordered dither or fixed
 * threshold) or one gray byte per pixel, stored in bitData. The getters derive other layouts from
 * bitData: 24-dot column strips, column-major 8-dot bands and a rotated raster, the last two
 * cached once built. Failures surface as PrinterException, thrown from the constructors without a
 * throws clause.
 */
package com.norvazo.csjposlib.escpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.norvazo.csjposlib.core.error.PrinterException;

import java.util.ArrayList;
import java.util.List;

public final class PrinterBitmap {
    /**
     * Converted image: packed 1-bit rows of widthBytes bytes each, or one gray byte per pixel in
     * grayscale mode; rows run top to bottom.
     */
    private byte[] bitData;
    /**
     * Bytes per row of bitData, set by the conversion step; 0 when that step rejects the pixel
     * depth.
     */
    private int widthBytes;
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Holds the scaled width, height and bits per pixel (offset) that every conversion and layout
     * method reads; the load methods fill it before converting.
     */
    private PacketHeader header;
    /**
     * Cache for getPackedData, null until its first successful call.
     */
    private byte[] packedData;
    /**
     * Cache for getRotatedData; stays null while the image exceeds that method's size limits.
     */
    private byte[] rotatedData;
    /**
     * Chooses thresholdToMono over the ordered dither; it has no effect when useGrayscale is set.
     */
    private boolean useThreshold;
    private boolean useGrayscale;

    /**
     * The caller's bitmap is never recycled by this class; only scaled copies are.
     */
    public PrinterBitmap(Bitmap componentBitmap, int printerWidth, boolean bitonal, boolean grayscale) {
        this.bitData = null;
        this.header = new PacketHeader();
        this.packedData = null;
        this.rotatedData = null;
        this.useThreshold = bitonal;
        this.useGrayscale = grayscale;
        loadBitmap(componentBitmap, printerWidth);
        // Copies the scaled size in pixels, since getWidth reports bytes per row rather than
        // pixels.
        this.pixelWidth = this.header.width;
        this.pixelHeight = this.header.height;
    }

    /**
     * PrinterBitmap Constructor
     *
     * @param filename Name of the image file read in for processing
     * @param bitonal whether monochrome output uses the threshold method (true) or the dither method (false)
     * @param grayscale whether to produce one gray byte per pixel instead of monochrome bits
     */
    public PrinterBitmap(String filename, int printerWidth, boolean bitonal, boolean grayscale) {
        this.bitData = null;
        this.header = new PacketHeader();
        this.packedData = null;
        this.rotatedData = null;

        this.useThreshold = bitonal;
        this.useGrayscale = grayscale;

        loadFile(filename, printerWidth);
        this.pixelWidth = this.header.width;
        this.pixelHeight = this.header.height;
    }

    /**
     * Takes encoded image data that BitmapFactory can decode, not raw pixels.
     */
    public PrinterBitmap(byte[] componentBitmapByte, int printerWidth, boolean bitonal, boolean grayscale) {
        this.bitData = null;
        this.header = new PacketHeader();
        this.packedData = null;
        this.rotatedData = null;


        this.useThreshold = bitonal;
        this.useGrayscale = grayscale;

        loadBytes(componentBitmapByte, printerWidth);
        this.pixelWidth = this.header.width;
        this.pixelHeight = this.header.height;
    }

    /**
     * Scales the caller's bitmap, builds the BGR buffer and stores the converted result in
     * bitData; errors leave through sneakyThrow as PrinterException codes 206, 207 or 106.
     */
    private void loadBitmap(Bitmap componentBitmap, int printerWidth) {
        // PrinterException is passed on without being declared
        try {
            byte[] imageData = null;
            Bitmap bitmap = null;
            int rowOffset;
            byte[] argb_data;

            try {
                int printerW = componentBitmap.getWidth();
                int printerHeight = componentBitmap.getHeight();

                // To preserve the aspect ratio, if a print width is given,
                // calculate the proportional height and use that instead.
                if (printerWidth > 0) {
                    // Example: a 400x300 source at printerWidth 576 gives 300*576/400 = 432 rows;
                    // a printerWidth of 0 or less keeps the source size.
                    printerHeight = printerHeight * printerWidth / printerW;
                    printerW = printerWidth;
                    // Integer division can round a very flat image to zero rows, e.g. 1000x1
                    // scaled to width 500 gives 1*500/1000 = 0, so one row is kept.
                    if (printerHeight == 0) {
                        printerHeight = 1;
                    }
                }

                int width = componentBitmap.getWidth();
                int height = componentBitmap.getHeight();
                // Scale factors map the source size onto the target; the true argument to
                // createBitmap asks for filtered scaling.
                float scaleWidth = ((float)printerW) / width;
                float scaleHeight = ((float)printerHeight) / height;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);

                try {
                    bitmap = Bitmap.createBitmap(componentBitmap, 0, 0, width, height, matrix, true);
                } catch (OutOfMemoryError outOfMemoryError) {
                    // One retry after a garbage-collection hint; a second OutOfMemoryError reaches
                    // the outer handler and becomes error 206.
                    System.gc();
                    bitmap = Bitmap.createBitmap(componentBitmap, 0, 0, width, height, matrix, true);
                }

                if (bitmap == null) {
                    throw new PrinterException(207, "createBitmap errort.", (byte) 0);
                }

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                this.header.width = w;
                this.header.height = h;
                // 24 bits per pixel: the buffer always holds three bytes per pixel, whatever the
                // source configuration.
                this.header.offset = 24;
                // Rows are padded to a multiple of 4 bytes, e.g. width 5 needs 15 pixel bytes and
                // gets ((5*24+31)/32)<<2 = 16.
                rowOffset = ((this.header.width * this.header.offset + 31) / 32) << 2;
                argb_data = new byte[this.header.height * rowOffset];
                int[] pixels = new int[w * h];

                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

                int bgr_offset = 0;

                for(int list_y = 0; list_y < h; ++list_y) {
                    for(int list_x = 0; list_x < w; ++list_x) {
                        int pixel = pixels[(list_y) * w + list_x];
                        // Masks the alpha byte (0xFF000000); only fully transparent pixels become
                        // white, partly transparent ones keep their colour.
                        int alpha = -16777216 & pixel;
                        if ((alpha == 0)) {
                            // if the pixel is transparent
                            pixel = 0xffffff;
                        }

                        // Stores rows bottom-up: with h = 3, source row 0 lands in buffer row 2.
                        // The conversion methods rely on this and flip the rows back.
                        int yBMP = (h - list_y) - 1;
                        int xBMP = list_x * 3;

                        bgr_offset = (yBMP * rowOffset) + xBMP;

                        // Each pixel is stored blue, green, red from low to high address; the
                        // alpha byte is dropped.
                        argb_data[bgr_offset + 2] = (byte) (pixel >> 16);
                        argb_data[bgr_offset + 1] = (byte) (pixel >> 8);
                        argb_data[bgr_offset] = (byte) (pixel);

                    }
                }
            } catch (PrinterException e) {
                // Passes PrinterException through so the specific codes raised above are not
                // replaced by the generic 106.
                throw e;
            } catch (OutOfMemoryError e) {
                throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
            } catch (Exception e) {
                throw new PrinterException(106);
            } finally {
                // the caller's bitmap is left alone
                if (bitmap != null && !bitmap.equals(componentBitmap)) {
                    bitmap.recycle();
                }
            }

            try {
                // useGrayscale takes precedence over useThreshold; ditherToMono itself picks
                // between dither and threshold.
                if (!useGrayscale)
                       imageData = ditherToMono(argb_data, rowOffset);
                else
                        imageData = toGrayscale(argb_data, rowOffset);

                this.bitData = imageData;

            } catch (OutOfMemoryError e) {
                throw new PrinterException(106);
            } catch (Exception e) {
               throw new PrinterException(106);
            }
        } catch (Throwable thrown) {
            // Rethrows the PrinterException, or any other throwable, unchanged while the compiler
            // treats it as unchecked.
            throw sneakyThrow(thrown);
        }
    }



    /**
     * Same pipeline as loadBitmap, but the source is decoded from a file path, and both the
     * decoded and the scaled bitmap belong to this method.
     */
    private void loadFile(String s, int nPrintWidth)
    {
        // PrinterException is passed on without being declared
        try {
            byte[] imageData = null;
            Bitmap bitmap = null;
            Bitmap bitmap_tmp = null;
            int rowOffset;
            byte[] argb_data;

            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();

                /* When true, the decoder will return null (no bitmap), but the
                 * outWidth/outHeight will be set to the dimensions of the image.
                 */
                opt.inJustDecodeBounds = true;
                // Bounds-only pass, so no pixels are allocated; an undecodable or missing file
                // leaves outWidth/outHeight at -1, reported as 207.
                BitmapFactory.decodeFile(s, opt);

                if (opt.outWidth < 0 || opt.outHeight < 0) {
                    throw new PrinterException(207, "unsupported format.", (byte) 0);
                }

                int nWidth = opt.outWidth;
                int nHeight = opt.outHeight;

                // To preserve the aspect ratio, if a print width is given,
                // calculate the proportional height and use that instead.
                if (nPrintWidth > 0) {
                    // Same aspect-ratio rule as loadBitmap, with a floor of one row.
                    nHeight = nHeight * nPrintWidth / nWidth;
                    nWidth = nPrintWidth;
                    if (nHeight == 0) {
                        nHeight = 1;
                    }
                }

                opt.inJustDecodeBounds = false;
                // Full-size decode; shrinking or enlarging to the print width happens afterwards
                // through the matrix.
                opt.inSampleSize = 1;
                bitmap_tmp = BitmapFactory.decodeFile(s, opt);

                // The full decode can still fail after the bounds pass succeeded, so its null
                // result is checked separately.
                if (bitmap_tmp == null) {
                    throw new PrinterException(207, "unsupported format.", (byte) 0);
                }

                int width = bitmap_tmp.getWidth();
                int height = bitmap_tmp.getHeight();
                float scaleWidth = ((float) nWidth) / width;
                float scaleHeight = ((float) nHeight) / height;

                Matrix matrix = new Matrix();


                matrix.postScale(scaleWidth, scaleHeight);

                try {
                    bitmap = Bitmap.createBitmap(bitmap_tmp, 0, 0, width, height, matrix, true);
                } catch (OutOfMemoryError outOfMemoryError) {
                    System.gc();
                    bitmap = Bitmap.createBitmap(bitmap_tmp, 0, 0, width, height, matrix, true);
                }

                if (bitmap == null) {
                    throw new PrinterException(207, "createBitmap errort.", (byte) 0);
                }

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                this.header.width = w;
                this.header.height = h;
                this.header.offset = 24;
                rowOffset = ((this.header.width * this.header.offset + 31) / 32) << 2;
                argb_data = new byte[this.header.height * rowOffset];
                int[] pixels = new int[w * h];

                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

                int bgr_offset = 0;

                for (int list_y = 0; list_y < h; ++list_y) {
                    for (int list_x = 0; list_x < w; ++list_x) {
                        int pixel = pixels[(list_y) * w + list_x];
                        int alpha = -16777216 & pixel;
                        if ((alpha == 0)) {
                            // if the pixel is transparent
                            pixel = 0xffffff;
                        }

                        int yBMP = (h - list_y) - 1;
                        int xBMP = list_x * 3;

                        bgr_offset = (yBMP * rowOffset) + xBMP;

                        argb_data[bgr_offset + 2] = (byte) (pixel >> 16);
                        argb_data[bgr_offset + 1] = (byte) (pixel >> 8);
                        argb_data[bgr_offset] = (byte) (pixel);

                    }
                }
            } catch (PrinterException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
            } catch (Exception e) {
                throw new PrinterException(106);
            } finally {
                // Both bitmaps are owned here and bitData does not refer to them, so both are
                // recycled on success and on failure.
                if (bitmap_tmp != null) {
                    bitmap_tmp.recycle();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            try {
                if (!useGrayscale)
                    imageData = this.ditherToMono(argb_data, rowOffset);
                else
                    imageData = this.toGrayscale(argb_data, rowOffset);

                this.bitData = imageData;

            } catch (OutOfMemoryError e) {
                throw new PrinterException(106);
            } catch (Exception e) {
                throw new PrinterException(106);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Same pipeline as loadFile, reading the encoded image from a byte array; a null array fails
     * on its length and is reported as 106.
     */
    private void loadBytes(byte[] bmpBuffer, int nPrintWidth)
    {
        // PrinterException is passed on without being declared
        try {
            byte[] imageData = null;
            Bitmap bitmap = null;
            Bitmap bitmap_tmp = null;
            int rowOffset;
            byte[] argb_data;

            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();

                /* When true, the decoder will return null (no bitmap), but the
                 * outWidth/outHeight will be set to the dimensions of the image.
                 */
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bmpBuffer, 0, bmpBuffer.length, opt);

                if (opt.outWidth < 0 || opt.outHeight < 0) {
                    throw new PrinterException(207, "unsupported format.", (byte) 0);
                }

                int nWidth = opt.outWidth;
                int nHeight = opt.outHeight;

                // To preserve the aspect ratio, if a print width is given,
                // calculate the proportional height and use that instead.
                if (nPrintWidth > 0) {
                    nHeight = nHeight * nPrintWidth / nWidth;
                    nWidth = nPrintWidth;
                    if (nHeight == 0) {
                        nHeight = 1;
                    }
                }

                opt.inJustDecodeBounds = false;
                opt.inSampleSize = 1;
                bitmap_tmp = BitmapFactory.decodeByteArray(bmpBuffer, 0, bmpBuffer.length, opt);

                if (bitmap_tmp == null) {
                    throw new PrinterException(207, "unsupported format.", (byte) 0);
                }

                int width = bitmap_tmp.getWidth();
                int height = bitmap_tmp.getHeight();
                float scaleWidth = ((float) nWidth) / width;
                float scaleHeight = ((float) nHeight) / height;

                Matrix matrix = new Matrix();


                matrix.postScale(scaleWidth, scaleHeight);
                try {
                    bitmap = Bitmap.createBitmap(bitmap_tmp, 0, 0, width, height, matrix, true);
                } catch (OutOfMemoryError outOfMemoryError) {
                    System.gc();
                    bitmap = Bitmap.createBitmap(bitmap_tmp, 0, 0, width, height, matrix, true);
                }

                if (bitmap == null) {
                    throw new PrinterException(207, "createBitmap errort.", (byte) 0);
                }

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                this.header.width = w;
                this.header.height = h;
                this.header.offset = 24;
                rowOffset = ((this.header.width * this.header.offset + 31) / 32) << 2;
                argb_data = new byte[this.header.height * rowOffset];
                int[] pixels = new int[w * h];

                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

                int bgr_offset = 0;

                for (int list_y = 0; list_y < h; ++list_y) {
                    for (int list_x = 0; list_x < w; ++list_x) {
                        int pixel = pixels[(list_y) * w + list_x];
                        int alpha = -16777216 & pixel;
                        if ((alpha == 0)) {
                            // if the pixel is transparent
                            pixel = 0xffffff;
                        }

                        int yBMP = (h - list_y) - 1;
                        int xBMP = list_x * 3;

                        bgr_offset = (yBMP * rowOffset) + xBMP;

                        argb_data[bgr_offset + 2] = (byte) (pixel >> 16);
                        argb_data[bgr_offset + 1] = (byte) (pixel >> 8);
                        argb_data[bgr_offset] = (byte) (pixel);

                    }
                }
            } catch (PrinterException e) {
                throw e;
            } catch (OutOfMemoryError e) {
                throw new PrinterException(206, "Bitmap size is too big.", (byte) 0);
            } catch (Exception e) {
                throw new PrinterException(106);
            } finally {
                if (bitmap_tmp != null) {
                    bitmap_tmp.recycle();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            try {
                if (!useGrayscale)
                    imageData = ditherToMono(argb_data, rowOffset);
                else
                    imageData = toGrayscale(argb_data, rowOffset);

                this.bitData = imageData;

            } catch (OutOfMemoryError e) {
                throw new PrinterException(106);
            } catch (Exception e) {
                throw new PrinterException(106);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Converts the bottom-up BGR data passed in to a 1-bit raster. 24-bit data
     * is ordered-dithered on its gamma-corrected luminance, other depths are
     * compared against a fixed level.
     *
     * @param  rgb Contains the BGR rows, last row first
     * @param  off Length of one source row in bytes, including padding
     *
     * @return A byte array in monochrome format, where bits contain pixel information
     */
    private byte[] ditherToMono(byte[] rgb, int off)
    {
        // Threshold mode skips the dither entirely; both paths produce the same row layout.
        if(useThreshold) return thresholdToMono(rgb, off);

        int scanWidth = ((header.width * header.offset / 8));		// pixel bytes per source row
        // Example: width 576 gives (607/32)<<2 = 72 bytes; width 5 gives 4 bytes, so output rows
        // are padded to multiples of 32 pixels.
        int nRasterWidth = ((header.width + 31) / 32) << 2;		// output raster width in bytes
        // Width 5: off 16 minus 15 pixel bytes leaves 1 padding byte; zero whenever width*3 is
        // already a multiple of 4.
        int nRasterOffset = (off - scanWidth);		// padding bytes per source row

        if ((header.offset != 8) && (header.offset != 16) && (header.offset != 24) && (header.offset != 32)) {
            widthBytes = 0;
            return new byte[] {};
        }

        int rowBytes = header.offset / 8;		// bytes per pixel
        // getWidth reports this padded byte count.
        widthBytes = nRasterWidth;
        byte[] data = new byte[header.height * nRasterWidth];

        // 4x4 ordered dither matrix
        int[] bayer = {10, 4, 6, 8, 12, 0, 2, 14, 7, 9, 11, 5, 3, 15, 13, 1};
        // Declared outside the loops, so its value is only meaningful right after a 24-bit pixel
        // is read.
        double luminance = 0.0;

        try {
            // y counts buffer rows from 1; buffer row y-1 holds image row height-y, so writing to
            // outRow restores top-down order. With height 3, y = 1 reads the buffer's first row
            // and writes output row 2.
            for (int y = 1; y <= header.height; y++) {
                int outRow = (header.height - y) * nRasterWidth;
                int pos = (y - 1) * off;
                long read = 0L;
                int outByte = 0;
                // Each x step fills one output byte of eight pixels, bit 7 being the leftmost.
                for (int x = 0; x < header.width; x += 8) {
                    int idx = outByte + outRow;
                    data[idx] = 0;
                    // The pos limit stops at the end of this buffer row, so reading never spills
                    // into the next row.
                    for (int bit = 7; bit >= 0 && pos < y * off; bit--) {
                        byte pixel = 0;
                        // read counts bytes consumed in this row; once only padding remains, pos
                        // jumps over it, which also ends the row. Width 5: after five pixels read
                        // = 15 and 15 + 1 >= 16.
                        if (nRasterOffset != 0 && read + nRasterOffset >= off) {
                            // row padding
                            pixel = (byte) 255;
                            pos += nRasterOffset;
                        } else if (header.offset == 8) {
                            throw new PrinterException(207,
                                    "The specifed file is either not a bitmap file, or it is an unsupported format.",
                                    (byte) 0);
                        } else if (header.offset == 16) {
                            pixel = (byte) (rgb[pos] | rgb[pos + 1]);
                            pos += 2;
                        } else if (header.offset == 24) {
                            int red = rgb[pos + 2] & 0xff;
                            int green = rgb[pos + 1] & 0xff;
                            int blue = rgb[pos] & 0xff;
                            // luminance weighted in linear light with gamma 2.2
                            luminance = Math.pow(Math.pow(red, 2.2) * 0.222015 + Math.pow(green, 2.2) * 0.706655
                                    + Math.pow(blue, 2.2) * 0.07133, 0.45454545454545453);
                            pos += 3;
                        } else if (header.offset == 32) {
                            pixel = (byte) (rgb[pos] | rgb[pos + 1] | rgb[pos + 2] | rgb[pos + 3]);
                            pos += 4;
                        }
                        // 24-bit: thresholds (bayer<<4)+8 run 8..248, indexed by output row mod 4
                        // and pixel column x+7-bit mod 4. At row 0, column 0 the threshold is
                        // 10*16+8 = 168, so luminance 100 sets the bit and 200 leaves it clear; a
                        // 1 marks a darker pixel. Other depths set the bit when the combined byte
                        // is below 232.
                        int set = header.offset != 24 ? (pixel & 0xff) < 232 ? 1 : 0
                                : (bayer[((header.height - y) % 4 << 2) + (x - (bit - 7)) % 4] << 4) + 8 > luminance ? 1 : 0;
                        // OR keeps the bits already placed in this byte.
                        data[idx] = (byte) ((set << bit) | data[idx]);
                        read += rowBytes;
                    }
                    outByte++;
                }
            }
            return data;
        } catch (Exception e) {
        }
        // Reached only after an exception; the partly filled array is returned instead of an
        // error.
        return data;
    }



    /**
     * Fixed-level variant of ditherToMono with the same padded, top-down layout; it accepts only
     * 24-bit data and returns an empty array otherwise.
     */
    private byte[] thresholdToMono(byte[] rgb, int off)
    {
        int scanWidth = ((header.width * header.offset / 8));		// pixel bytes per source row
        int nRasterWidth = ((header.width + 31) / 32) << 2;		// output raster width in bytes
        int nRasterOffset = (off - scanWidth);		// padding bytes per source row
        if ((header.offset != 24)) {
            widthBytes = 0;
            return new byte[] {};
        }

        int rowBytes = header.offset / 8;		// bytes per pixel
        widthBytes = nRasterWidth;
        byte[] data = new byte[header.height * nRasterWidth];

        // luminance scaled by 1000
        int threshold = 128 * 1000;
        int grayLum = 0;
        try {
            for (int y = 1; y <= header.height; y++) {
                int outRow = (header.height - y) * nRasterWidth;
                int pos = (y - 1) * off;
                long read = 0L;
                int outByte = 0;
                for (int x = 0; x < header.width; x += 8) {
                    int idx = outByte + outRow;
                    data[idx] = 0;
                    for (int bit = 7; bit >= 0 && pos < y * off; bit--) {
                        // Same padding skip as in ditherToMono: pos jumps over the pad, which ends
                        // the row.
                        if (nRasterOffset != 0 && nRasterOffset + read >= off) {
                            // row padding
                            pos += nRasterOffset;
                        } else {
                            // Weights 299, 589 and 114 sum to 1002, so gray 127 gives 127254,
                            // below 128000, and is set; gray 128 gives 128256 and stays clear.
                            grayLum = (rgb[pos + 2] & 0xff) * 299 + (rgb[pos + 1] & 0xff) * 589 + (rgb[pos] & 0xff) * 114;
                            pos += 3;
                        }
                        int set = grayLum < threshold ? 1 : 0;
                        data[idx] = (byte) ((set << bit) | data[idx]);
                        read += rowBytes;
                    }
                    outByte++;
                }
            }
            return data;
        } catch (Exception e) {
            // The partly filled array is returned when an exception occurs.
            return data;
        }
    }


    /**
     * Produces one luminance byte per pixel, rows top-down with no padding, so widthBytes equals
     * the pixel width. Returns null for depths other than 24 or 32 bits, which leaves bitData
     * null.
     */
    private byte[] toGrayscale(byte[] rgb, int off)
    {
        int nWidth = header.width;
        int nHeight = header.height;

        int nBytes = header.offset / 8;		// bytes per pixel

        if ((header.offset != 24) && (header.offset != 32)) {
            widthBytes = 0;
            return null;
        }

        byte[] data = new byte[nWidth * nHeight];

        for (int y = 1; y <= nHeight; y++) {
            // Same bottom-up to top-down flip as the mono paths; pos restarts at each buffer row,
            // so padding bytes are skipped.
            int outRow = (nHeight - y) * nWidth;
            int pos = (y - 1) * off;
            for (int x = 0; x < nWidth; x++) {
                int red = rgb[pos + 2] & 0xFF;
                int green = rgb[pos + 1] & 0xFF;
                int blue = rgb[pos] & 0xFF;
                // Weights sum to about 1, so white stays 255 and black 0; the cast keeps the low 8
                // bits, so readers must mask with 0xFF.
                data[x + outRow] = (byte) (red * 0.298912F + green * 0.586611F + blue * 0.114478F);
                pos += nBytes;
            }
        }
        widthBytes = nWidth;
        return data;
    }


    /**
     * Cuts the 1-bit raster into horizontal strips 24 dots tall; each strip is a byte array with
     * three bytes per dot column, top eight dots first, the uppermost dot in the most significant
     * bit.
     */
    private List buildStrips() throws PrinterException
    {
        int nWidth = this.header.width;
        int nHeight = this.header.height;

        // Row stride of the 1-bit raster, matching the mono conversion's padded width.
        int off = ((nWidth + 31) / 32) << 2;

        List data = new ArrayList();
        if (null == this.bitData) {
            throw new PrinterException(106);
        }

        try {
            // At most 2040 columns are kept; columns past that fall outside buf and are dropped by
            // the index check below.
            int width = nWidth > 2040 ? 2040 : nWidth;
            // The buffer holds whole groups of 8 columns, three bytes each: width 576 gives 72*3*8
            // = 1728 bytes, width 5 gives 24 bytes with the unused columns left zero.
            int max_width = ((width + 7) / 8 * 3) << 3;
            int max_height = 24;

            int fill = 128;
            // Height 50 yields strips at rows 0, 24 and 48; the last one reads rows 48 and 49 and
            // zero-fills the rest.
            for(int top = 0; top < nHeight; top += max_height) {
                byte[] buf = new byte[max_width];

                for(int left = 0; left < nWidth; ++left) {
                    // fill is the mask for this column's bit inside its source byte: it restarts
                    // at 128 every 8 columns and halves after each, so column 10 reads byte 1 with
                    // mask 32.
                    if (left % 8 == 0) {
                        fill = 128;
                    }

                    // each column of a strip is three bytes of eight dots
                    int y = top;
                    for(int slice = 0; slice < 3; ++slice) {
                        int total = 0;

                        for(int bytes_y = 7; bytes_y >= 0; --bytes_y) {
                            int index = off * y + left / 8;
                            // Rows below the image or past the data read as blank.
                            if (y < nHeight && index < this.bitData.length) {
                                total += ((this.bitData[index] & 255 & fill) != 0 ? 1 : 0) << bytes_y;
                            }

                            ++y;
                        }

                        // Column left owns bytes left*3 to left*3+2 of the strip.
                        int index = left * 3 + slice;
                        if (index < max_width) {
                            buf[index] = (byte) total;
                        }
                    }

                    fill /= 2;
                }

                data.add(buf);
            }
            return data;
        } catch (Exception e) {
            // Index or other runtime errors are reported as error 106.
            throw new PrinterException(106);
        }
    }

    /**
     * Scaled height in rows, the same for every output layout.
     */
    public final int getHeight()
    {
        return this.header.height;
    }

    /**
     * Bytes per row of getImageData, not pixels: padded to 4 bytes for mono, equal to the pixel
     * width for grayscale, and 0 when conversion rejected the depth; use getPixelWidth for pixels.
     */
    public final int getWidth()
    {
        return this.widthBytes;
    }

    /**
     * Returns the internal array itself, so changes made by the caller also show up in layouts
     * built later.
     */
    public final byte[] getImageData()
    {
        return this.bitData;
    }

    /**
     * Reorders the 1-bit raster column by column: for each pixel column, one byte per band of 8
     * rows, top band first, with the band's top row in the most significant bit. Built on first
     * call and cached.
     */
    public final byte[] getPackedData() throws PrinterException
    {
        if (this.packedData == null) {
            try {
                // width counts source bytes per row, height counts 8-row bands; the output has one
                // byte per pixel column and band, e.g. 16x10 gives 2*2*8 = 32 bytes.
                int width = (this.header.width + 7) / 8;
                int height = (this.header.height + 7) / 8;
                int off = ((this.header.width + 31) / 32) << 2;

                byte[] packedVector = new byte[width * height << 3];
                int idx = 0;

                // Loop order x, column, y makes bands vary fastest, so the bytes for one pixel
                // column are contiguous.
                for(int x = 0; x < width; ++x) {
                    for(int column = 0; column < 8; ++column) {
                        for(int y = 0; y < height; ++y) {
                            String bitString = new String("");

                            for(int bits = 0; bits < 8; ++bits) {
                                // Address of row y*8+bits, byte x of the raster; the row index
                                // grows with bits, so only the trailing rows of the last band can
                                // fall past the data.
                                int byteNum = y * off * 8 + off * bits + x;
                                if (this.bitData.length > byteNum) {
                                    String.format("%08d", Integer.valueOf(Integer.toBinaryString(this.bitData[byteNum] & 255)));
                                    int nBit = 0;
                                    // nBit becomes 128 >> column, the mask for pixel column
                                    // x*8+column.
                                    if (column == 0) {
                                        nBit = 128;
                                    }

                                    if (column == 1) {
                                        nBit = 64;
                                    }

                                    if (column == 2) {
                                        nBit = 32;
                                    }

                                    if (column == 3) {
                                        nBit = 16;
                                    }

                                    if (column == 4) {
                                        nBit = 8;
                                    }

                                    if (column == 5) {
                                        nBit = 4;
                                    }

                                    if (column == 6) {
                                        nBit = 2;
                                    }

                                    if (column == 7) {
                                        nBit = 1;
                                    }

                                    if ((this.bitData[byteNum] & 255 & nBit) == nBit) {
                                        bitString = bitString + "1";
                                    } else {
                                        bitString = bitString + "0";
                                    }
                                }
                            }

                            // Rows past the data are appended as 0 bits in the low-order
                            // positions, below the image; with height 10, the second band holds
                            // rows 8 and 9 in its top two bits.
                            for(int len = bitString.length(); len < 8; ++len) {
                                bitString = bitString + "0";
                            }

                            packedVector[idx] = (byte)Integer.parseInt(bitString, 2);
                            ++idx;
                        }
                    }
                }

                this.packedData = packedVector;
            } catch (Exception e) {
                // Any failure, including a null bitData, is reported as 106 and leaves the cache
                // null, so the next call tries again.
                e.printStackTrace();
                throw new PrinterException(106);
            }
        }
        return this.packedData;
    }

    /**
     * Transposes the 1-bit raster so that each pixel column becomes an output row of nOff bytes,
     * read top to bottom with the top row in the most significant bit. Built once and cached;
     * returns null when bitData is null or the image exceeds the size limits.
     */
    public final byte[] getRotatedData() throws PrinterException
    {
        if (this.rotatedData == null) {
            int nWidth = this.header.width;
            int nHeight = this.header.height;

            // Output row length is the image height padded to a multiple of 32 bits, e.g. height
            // 100 gives (131/32)<<2 = 16 bytes.
            int nOff = ((nHeight + 31) / 32) << 2;
            int outData = (nWidth + 31) / 32;

            try {
                // Stride of the source raster, matching the mono conversion's row width.
                int outOffset = outData << 2;
                if (null != this.bitData) {
                    int width = (nWidth + 7) / 8;
                    int area = width * nOff;
                    int rotatedLength = area << 3;
                    byte[] rotdata = new byte[rotatedLength];
                    // Limits are at most 255 source bytes (2040 pixels) across, 48 bytes (384
                    // rows) down and 1536 for their product. At 576x100, 72*16 = 1152 passes; at
                    // 576x400, nOff is 52, so null is returned and the check repeats on every
                    // call.
                    if (width <= 255 && nOff <= 48 && area <= 1536) {
                        int inBit = 128;
                        int inOffset = 0;

                        for(int x = 0; x < nWidth; ++x) {
                            // iTest walks the source rows from the top; rows past the height or
                            // the data stay 0.
                            int iTest = 0;

                            for(int y = 0; y < nOff; ++y) {
                                int oData = 0;

                                for(int nBit = 7; nBit >= 0; --nBit) {
                                    int temp = outOffset * iTest + inOffset;
                                    if (iTest < nHeight && temp < this.bitData.length) {
                                        oData += ((this.bitData[temp] & 255 & inBit) != 0 ? 1 : 0) << nBit;
                                    }

                                    ++iTest;
                                }

                                // Output row x, byte y; with nOff 16, column 3's bytes start at
                                // index 48.
                                int outIndex = nOff * x + y;
                                if (outIndex < rotatedLength) {
                                    rotdata[outIndex] = (byte)oData;
                                }
                            }

                            // Advances the source bit mask; after eight columns it moves on to the
                            // next source byte.
                            inBit /= 2;
                            if (inBit <= 0) {
                                ++inOffset;
                                inBit = 128;
                            }
                        }

                        this.rotatedData = rotdata;
                    }
                }
            } catch (Exception e) {
                throw new PrinterException(106);
            }
        }
        return this.rotatedData;
    }

    public final List getStrips() throws PrinterException
    {
        // No caching: each call rebuilds the strips from bitData.
        return this.buildStrips();
    }

    /**
     * Scaled image height in pixels, fixed at construction.
     */
    public final int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * Scaled image width in pixels, unlike getWidth, which reports bytes.
     */
    public final int getPixelWidth() {
        return pixelWidth;
    }

    /**
     * The cast to T is erased at run time, so the original throwable is rethrown as is; the
     * RuntimeException return type lets callers write throw sneakyThrow(...) even though the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
