/*
 * Starts the main activity as device I22T01 with a fixed Android id, then checks that the image
 * IminSDKManager holds for the customer LCD is 320 pixels wide.
 */
package uy.com.calsalio.utils

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.imin.library.IminSDKManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import uy.com.calsalio.MainActivity

@RunWith(RobolectricTestRunner::class)
class IMinUtilsTest {
    @Test
    fun i22t01ShowsLogoOnCustomerLcdAtStart() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0a2b3d4e6f70")
        ShadowBuild.setDevice("I22T01")
        Robolectric.buildActivity(MainActivity::class.java).create()
        // lcdBitmap is kept only after sendLCDCommand with flag 1, so this passes only if startup
        // both initialized the LCD and sent it an image; if none was sent, lcdBitmap is null and
        // reading its width throws.
        assertEquals(320, IminSDKManager.lcdBitmap.width)
    }
}
