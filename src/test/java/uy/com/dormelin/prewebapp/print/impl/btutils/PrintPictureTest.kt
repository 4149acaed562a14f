/*
 * Checks how PrintPicture.POS_PrintBMP turns a bitmap into a GS v 0 raster: one bit per dot, set
 * for dark pixels and clear for light or transparent ones, first dot in each byte's top bit.
 */
package uy.com.dormelin.prewebapp.print.impl.btutils

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintPictureTest {
    @Test
    fun darkDotsBecomeRasterBitsMostSignificantFirst() {
        val bm = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888) // transparent: paper
        bm.setPixel(0, 0, Color.BLACK)
        bm.setPixel(9, 0, Color.rgb(100, 100, 100))  // dark gray prints
        bm.setPixel(1, 1, Color.rgb(200, 200, 200))  // light gray does not
        bm.setPixel(15, 1, Color.BLACK)
        // The header is GS v 0 with mode 0, then 2 bytes per row and 2 rows, each count given as a
        // low byte and a high byte.
        val gsv0 = byteArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0)
        // Row 0: dot 0 is the first byte's top bit (0x80), and dot 9 is bit 1 of the second byte
        // (0x40). Row 1: dot 1 is light, so its byte stays 0, and dot 15 gives 0x01.
        assertArrayEquals(gsv0 + byteArrayOf(0x80.toByte(), 0x40, 0, 1), PrintPicture.POS_PrintBMP(bm, 16, 0))
    }
}
