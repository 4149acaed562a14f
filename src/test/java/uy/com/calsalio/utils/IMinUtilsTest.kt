package uy.com.calsalio.utils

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
        ShadowBuild.setDevice("I22T01")
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(320, IminSDKManager.lcdBitmap.width)
    }
}
