/*
 * Drives a printer through the PrinterHelper singleton and reports connection state as toasts on
 * the hosting WebViewActivity. setActivity must be called before setup and destroy, because both
 * pass the stored activity to the service and the callbacks cast it to WebViewActivity. The print
 * methods hand their data over with callbacks that do nothing, so results and errors from a print
 * job never reach the caller.
 */
package uy.com.dormelin.prewebapp.print.impl

import android.app.Activity
import android.graphics.Bitmap
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.InitPrinterCallback
import com.imin.printer.PrinterHelper
import com.imin.printerlib.IminPrintUtils
import uy.com.dormelin.prewebapp.print.IPrintService
import uy.com.calsalio.WebViewActivity

class PrintServiceIMIN : IPrintService {

    private var printer: IminPrintUtils? = null
    private var activity: Activity? = null

    private var conectado = false

    override fun setup() {
        // Binding is asynchronous: onConnected and onDisconnected fire later, after the
        // "Conectando" toast below has already been shown.
        PrinterHelper.getInstance().initPrinterService(activity, object : InitPrinterCallback() {
            override fun onConnected() {
                (activity as WebViewActivity).showToast("CONECTADO!")
            }

            override fun onDisconnected() {
                (activity as WebViewActivity).showToast("DESCONECTADO!")
            }
        })

        (activity as WebViewActivity).showToast("Conectando a Impresora ...")

    }

    override fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun printBitMap(bm: Bitmap?) {
        // Fire-and-forget: every callback body is empty, so a failed print is silent.
        PrinterHelper.getInstance().printBitmap(bm, object : INeoPrinterCallback() {
            override fun onRaiseException(code: Int, msg: String) {}
            override fun onPrintResult(code: Int, msg: String) {}
            override fun onReturnString(result: String) {}
            override fun onRunResult(isSuccess: Boolean) {}
        })
    }

    override fun printRaw(data: ByteArray?) {
        // A null array is ignored. Otherwise the byte count is passed explicitly along with the
        // data.
        if (data != null) {
            PrinterHelper.getNeoPrinterService()
                .sendRAWData(data.size, data, object : INeoPrinterCallback() {
                    override fun onRaiseException(code: Int, msg: String) {}
                    override fun onPrintResult(code: Int, msg: String) {}
                    override fun onReturnString(result: String) {}
                    override fun onRunResult(isSuccess: Boolean) {}
                })
        }
    }

    override fun destroy() {
        // Releases the binding made in setup, using the same stored activity.
        PrinterHelper.getInstance().deInitPrinterService(activity)
    }
}
