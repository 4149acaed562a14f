/*
 * Prints through IminPrintUtils over USB. setup resets and initializes the device using the
 * activity set beforehand. Both print paths follow each job with a 75-unit paper feed and a
 * partial cut. When fixCajon is on, raw jobs also check their trailing bytes and open the cash
 * drawer through IminSDKManager.
 */
package uy.com.dormelin.prewebapp.print.impl

import android.app.Activity
import android.graphics.Bitmap
import com.imin.library.IminSDKManager
import com.imin.printerlib.IminPrintUtils
import uy.com.dormelin.prewebapp.print.IPrintService
import uy.com.calsalio.WebViewActivity

/**
 * fixCajon opens the cash drawer when the last ESC in the raw data's final 10 bytes starts a
 * drawer command (ESC p).
 */
class PrintServiceIMIN2(private var fixCajon: Boolean) : IPrintService {

    private var printer: IminPrintUtils? = null
    private var activity: Activity? = null

    private var conectado = false

    override fun setup() {
        // Uses the stored activity, so setActivity has to run before setup.
        printer = IminPrintUtils.getInstance(activity)
        printer?.resetDevice()
        printer?.initPrinter(IminPrintUtils.PrintConnectType.USB)
        (activity as WebViewActivity).showToast("Conectando a Impresora ...")
    }

    override fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun printBitMap(bm: Bitmap?) {
        printer?.printSingleBitmap(bm)
        // The feed runs before the cut so the printed content is clear of the cutter.
        printer?.printAndFeedPaper(75)
        printer?.partialCut()
    }

    override fun printRaw(data: ByteArray?) {
        if(data != null){
            printer?.sendRAWData(data)
            printer?.printAndFeedPaper(75)
            printer?.partialCut()

            if(fixCajon){
                // Look for an ESC 'p' (cash drawer) command near the end of the data
                val lastBytes = data.takeLast(10)
                // Only the last ESC counts. For trailing bytes …27,112,0,60,120 it finds 27
                // followed by 112, so the drawer opens. If an ESC @ came after that ESC p, the
                // later ESC is picked and the drawer stays shut.
                val escapePos = lastBytes.lastIndexOf(27)

                if(escapePos > -1){
                    val banderinPos = escapePos + 1
                    // The bounds check covers an ESC that is the final byte and has nothing after
                    // it.
                    if(banderinPos < lastBytes.size && lastBytes[banderinPos] == 112.toByte()){
                        IminSDKManager.opencashBox()
                    }
                }
            }
        }
    }

    override fun destroy() {
    }
}
