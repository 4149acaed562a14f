package uy.com.dormelin.prewebapp.print.impl.btutils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into an ESC/POS raster image command (GS v 0).
 */
public class PrintPicture {

    /**
     * Scales the bitmap to nWidth dots (rounded up to whole bytes), keeping its aspect ratio, and
     * returns GS v 0 m xL xH yL yH followed by one bit per dot, most significant bit first, set
     * for dark dots. nMode is the raster mode m (0 normal, 1 double width, 2 double height,
     * 3 quadruple).
     */
    public static byte[] POS_PrintBMP(Bitmap mBitmap, int nWidth, int nMode) {
        // Rounded up to whole bytes: for example, 380 becomes 384 dots, which is 48 bytes per
        // line.
        int width = ((nWidth + 7) / 8) * 8;
        // The height scales by the same factor, truncated and at least 1. For example, 200x100 at
        // 384 wide gives 192 lines.
        int height = Math.max(1, mBitmap.getHeight() * width / mBitmap.getWidth());
        Bitmap bitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);

        int bytesPerLine = width / 8;
        // A new array is all zero, so any bit not set prints as paper.
        byte[] data = new byte[8 + bytesPerLine * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) (nMode & 0x03);
        // Counts are 16-bit little-endian. For example, 48 bytes gives xL 48 and xH 0, and 300
        // lines gives yL 44 and yH 1.
        data[4] = (byte) (bytesPerLine % 256);
        data[5] = (byte) (bytesPerLine / 256);
        data[6] = (byte) (height % 256);
        data[7] = (byte) (height / 256);

        int[] pixels = new int[width];
        int k = 8;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[x])) {
                    data[k + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            k += bytesPerLine;
        }
        return data;
    }

    // Transparent dots count as paper (white); otherwise dark means luminance below half.
    private static boolean isDark(int color) {
        if (Color.alpha(color) < 128) return false;
        // Integer luma weights, 0.299/0.587/0.114 times 1000. Mid-grey (128,128,128) gives 128,
        // which is not dark.
        int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return gray < 128;
    }
}
