/*
 * Prints to a USB printer through POSConnect, connecting to the first USB device it reports. setup
 * initializes POSConnect once per instance and then connects; it dereferences activity with !!, so
 * setActivity must come first. The connection result arrives asynchronously in connectListener,
 * which builds the POSPrinter and sets connected. Print calls made while disconnected only trigger
 * a reconnect and drop their data.
 */
package uy.com.dormelin.prewebapp.print.impl

import android.app.Activity
import android.graphics.Bitmap
import net.posprinter.IConnectListener
import net.posprinter.IDeviceConnection
import net.posprinter.POSConnect
import net.posprinter.POSPrinter
import net.posprinter.utils.PosPrinterDev
import uy.com.dormelin.prewebapp.print.IPrintService
import uy.com.calsalio.WebViewActivity

class PrintServiceXP2USB : IPrintService {

    private var printer: POSPrinter? = null
    private var activity: Activity? = null
    private var curConnect: IDeviceConnection? = null

    /**
     * Guards POSConnect.init, so repeated setup calls only reconnect.
     */
    private var init = false
    private var connected = false


    private val connectListener =
        IConnectListener { code, connectInfo, msg ->
            when (code) {
                1 -> {
                    (activity as WebViewActivity).showToast("IMPRESORA CONECTADA")
                    printer = POSPrinter(curConnect)
                    connected = true
                }
                2 -> {
                    (activity as WebViewActivity).showToast("CONEXIÓN FALLÓ")
                    connected = false
                }
                3 -> {
                    connected = false
                }
                4 -> {
                    connected = false
                }
                6 -> {
                    connected = false
                }
            }
        }

    override fun setup() {
        if (!init) {
            POSConnect.init(activity)
            init = true
        }

        PosPrinterDev.GetUsbPathNames(activity!!.applicationContext)

        connectPrinter()
    }

    fun connectPrinter() {

        val usbPaths = POSConnect.getUsbDevices(activity)

        // With no USB devices listed, nothing happens and connected stays false, so later prints
        // keep retrying here.
        if (usbPaths.size > 0) {

            if (curConnect != null)
                // Closes any earlier connection before replacing it.
                curConnect!!.close()

            // 1: USB device
            curConnect = POSConnect.createDevice(1)
            // Always the first path: with two printers attached, index 0 is used and the other is
            // ignored.
            curConnect!!.connect(usbPaths[0], connectListener)
        }

    }


    override fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun getActivity(): Activity? {
        return activity
    }

    override fun printBitMap(bm: Bitmap?) {
        // The job is discarded, not retried, once the reconnect is triggered.
        if (!connected) {
            connectPrinter()
            return
        }
        printer?.printBitmap(bm, 1, 384)
    }

    override fun printRaw(data: ByteArray?) {
        if (!connected) {
            connectPrinter()
            return
        }
        printer?.sendData(data)
    }

    override fun destroy() {
        // connected is not cleared, so a print after destroy goes straight to the old printer
        // instead of reconnecting.
        curConnect?.close()
    }
}
