package uy.com.calsalio.utils

import android.content.Context
import android.graphics.Bitmap
import com.imin.library.IminSDKManager

/**
 * The customer LCD of iMin devices, through the iMin SDK.
 */
class IMinUtils {

    /**
     * Initializes the LCD and shows the bitmap on it.
     */
    fun sendLCDBitmap(context: Context, bitmap: Bitmap) {
        // The command goes out before every bitmap, so each call repeats the LCD set-up first.
        IminSDKManager.sendLCDCommand(context, 1)
        IminSDKManager.sendLCDBitmap(context, bitmap)
    }

    companion object {
        /**
         * One shared instance, reachable from Java as a static field.
         */
        @JvmField val INSTANCE = IMinUtils()
    }
}
