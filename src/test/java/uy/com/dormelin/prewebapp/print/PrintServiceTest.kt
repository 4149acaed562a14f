/*
 * Drives PrintService end to end for each printer kind. Each test sets the printer kind and name
 * on PGAppConfig and calls the WebViewActivity's JavaScript bridge with a job id. The service then
 * fetches the job from a local WebAppServer, and the test checks the bytes or bitmaps recorded by
 * the matching printer SDK. The server's data file lists one image job (T1) and two raw jobs (R1,
 * R2). PrintService is a singleton and the SDK recorders are static, so setUp clears them before
 * every test. Results arrive after the bridge call returns, so waitUntil polls for them.
 */
package uy.com.dormelin.prewebapp.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.webkit.CookieManager
import com.imin.library.IminSDKManager
import com.norvazo.sdk.ESCPOSPrinterTest
import com.imin.printer.PrinterHelper
import com.imin.printerlib.IminPrintUtils
import com.zj.usbsdk.UsbController
import net.posprinter.POSPrinter
import net.posprinter.service.PosprinterService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import stubs.WebAppServer
import uy.com.calsalio.R
import uy.com.calsalio.WebViewActivity
import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.webview.PGWebInterface
import uy.com.dormelin.prewebapp.print.impl.btutils.PrintPicture
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.time.Duration
import java.util.UUID

/** Print jobs from the web page's bridge, served by the web app's server stand-in, on each printer kind. */
@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    /**
     * Each test gets a fresh directory for the data file and the image it names.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val r1Hex = "1b404341474120310a1d564103"   // no drawer command
    private val r2Hex = "1b404341474120320a1b700019fa" // ends opening the drawer (ESC p)
    /**
     * The exact bytes a printer is expected to receive for each raw job.
     */
    private val r1 = hex(r1Hex)
    private val r2 = hex(r2Hex)
    private lateinit var web: WebAppServer
    private lateinit var activity: WebViewActivity
    private lateinit var ticket: Bitmap

    @Before
    fun setUp() {
        // The ticket is copied into a print folder beside devices.json, matching the image job's
        // relative path print/ticket.png.
        val png = File(tmp.newFolder("print"), "ticket.png").apply { writeBytes(File("stubs/print/ticket.png").readBytes()) }
        val data = tmp.newFile("devices.json").apply {
            writeText("""{"print_jobs": [{"id": "T1", "image": "print/ticket.png"},
                {"id": "R1", "raw_hex": "$r1Hex"}, {"id": "R2", "raw_hex": "$r2Hex"}]}""")
        }
        web = WebAppServer(data).apply { start() }
        PGAppConfig.INSTANCE.PG_URL = web.baseUrl
        // setup() takes the activity through create, start and resume, so its WebView and the
        // Android bridge exist before any print.
        activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        CookieManager.getInstance().setCookie(web.baseUrl, "sessionid=caja1") // the web app's session, once its page is open
        PrintService.getInstance().configure(activity, "NINGUNA", "") // the singleton outlives tests: no printer yet
        // The decoded ticket is both the reference for sameAs checks on recorded bitmaps and the
        // source of the expected raster.
        ticket = BitmapFactory.decodeFile(png.path)
        // The recorders are static, so without clearing they would still hold an earlier test's
        // output; cashBoxOpened is reset for the drawer checks.
        listOf(IminPrintUtils.received, PrinterHelper.received, POSPrinter.received).forEach { it.clear() }
        UsbController.received.reset()
        PosprinterService.received.reset()
        IminSDKManager.cashBoxOpened = 0
    }

    @After
    fun tearDown() = web.close()

    /**
     * The settings are written before the bridge call so the service sees this test's printer; an
     * id starting with T is sent as an image job and any other id as a raw job.
     */
    private fun print(type: String, name: String, job: String) {
        PGAppConfig.INSTANCE.PRINT_TYPE = type
        PGAppConfig.INSTANCE.PRINT_MAC = name
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as PGWebInterface
        if (job.startsWith("T")) bridge.printImageUrl(job, "1") else bridge.printRawUrl(job, "1")
    }

    /**
     * Polls for up to 10 seconds, running pending main-looper tasks between checks so posted
     * callbacks and toasts happen; on timeout, the failure message includes the latest toast.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The true argument grants permission together with the device, which UsbController.sendByte
     * checks before it records anything.
     */
    private fun attachUsb(vid: Int, pid: Int) {
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 7, 1, 2, "maker", "printer", "1.0",
            arrayOf(), "SN1", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, true)
    }

    /**
     * The ticket rendered by PrintPicture at 576 dots wide, the form the Bluetooth and USB thermal
     * printers are expected to receive.
     */
    private fun raster() = PrintPicture.POS_PrintBMP(ticket, 576, 0)

    /**
     * Each pair of hex digits makes one byte, so hex("1b4a1e") gives 0x1B, 0x4A, 0x1E; an odd
     * trailing digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun bluetoothPrinterGetsImageAfterConnectingThenRawJob() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The socket for this MAC on the serial port profile UUID writes into a pipe with a 64 KiB
        // buffer (1 shl 16), which the test drains only after the job is written.
        fun sinkOf(mac: String) = PipedInputStream(1 shl 16).also {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).setOutputStream(PipedOutputStream(it))
        }
        val mac = "00:11:22:AA:BB:CC"
        val sink = sinkOf(mac)

        print(PrintService.PRINTER_BT, mac, "T1")
        // The connect toast marks the first use of this printer; the image job is written only
        // after the connection opens.
        waitUntil { ShadowToast.showedToast(activity.getString(R.string.impresora_conectada)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the retry posted while connecting
        // The expected stream is the raster framed by the commands the service sends around it,
        // including a feed ESC J with n 0x1E = 30.
        val image = hex("1b400a") + raster() + hex("1b4a1e") + hex("1d564201") + hex("1b40")
        // available() covers everything buffered, so any byte beyond the expected ones makes the
        // comparison fail.
        assertArrayEquals(image, sink.readNBytes(sink.available()))

        print(PrintService.PRINTER_BT, mac, "R1") // same printer again: already connected
        // No connect toast is shown this time, so the wait is for the raw bytes, which must arrive
        // exactly as sent.
        waitUntil { sink.available() > 0 }
        assertArrayEquals(r1, sink.readNBytes(sink.available()))

        ShadowBluetoothDevice.reset() // Robolectric keeps one socket for all devices: a new one for the next
        val other = sinkOf("00:11:22:AA:BB:DD")
        // Clearing the toasts makes the next wait see the second printer's connect toast rather
        // than the first one's.
        ShadowToast.reset()
        print(PrintService.PRINTER_BT, "00:11:22:AA:BB:DD", "R2") // another printer of the same kind
        waitUntil { ShadowToast.showedToast(activity.getString(R.string.impresora_conectada)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // R2 must reach the new sink, which shows the job went to the printer named in PRINT_MAC.
        assertArrayEquals(r2, other.readNBytes(other.available()))
    }

    @Test
    @Config(shadows = [ESCPOSPrinterTest.RecordingUsbConnection::class])
    fun citizenUsbPrinterGetsImageAsRasterScaledTo560Dots() {
        // The recorder is shared with the USB connection shadow, so it is reset and read under its
        // own lock.
        val sent = ESCPOSPrinterTest.RecordingUsbConnection.sent
        synchronized(sent) { sent.reset() }
        ESCPOSPrinterTest.attachUsbPrinter(activity, 0x1D90)
        print(PrintService.PRINTER_CT, "", "T1")
        // The 0x30 0x02 pair is little-endian: 48 + 2 × 256 = 560. The test passes once this band
        // header appears anywhere in the sent bytes.
        val band = hex("1b2a213002") // ESC * 33, 560 columns
        waitUntil { ESCPOSPrinterTest.indexOf(synchronized(sent) { sent.toByteArray() }, band) >= 0 }
    }

    @Test
    fun usbThermalPrinterGetsImageRaster() {
        attachUsb(0x0416, 0x5011)
        print(PrintService.PRINTER_USB_TP, "", "T1")
        waitUntil { UsbController.received.size() > 0 }
        // This path must send exactly the raster, with no command before or after it.
        assertArrayEquals(raster(), UsbController.received.toByteArray())
    }

    @Test
    fun xprinterUsbOldSdkGetsRawJobOnceServiceBinds() {
        attachUsb(0x0483, 0x5743)
        print(PrintService.PRINTER_XP_USB, "", "R1")
        // The wait also covers binding the service and opening the port; the binder records a
        // write only while its port is open.
        waitUntil { PosprinterService.received.size() > 0 }
        // On this path, 1b40 is expected before the raw job.
        assertArrayEquals(hex("1b40") + r1, PosprinterService.received.toByteArray())
    }

    @Test
    fun xprinterUsbNewSdkGetsImageAndRawJob() {
        attachUsb(0x0483, 0x5743)
        print(PrintService.PRINTER_XP2_USB, "", "T1")
        // Waiting for the first entry before the second print keeps the two jobs in a fixed order
        // in received.
        waitUntil { POSPrinter.received.size == 1 }
        print(PrintService.PRINTER_XP2_USB, "", "R1")
        waitUntil { POSPrinter.received.size == 2 }
        assertTrue((POSPrinter.received[0] as Bitmap).sameAs(ticket))
        assertArrayEquals(r1, POSPrinter.received[1] as ByteArray)
    }

    @Test
    fun imin1FeedsAndCutsAfterEachJobAndLeavesDrawerShut() {
        print(PrintService.PRINTER_IMIN1, "", "T1")
        // Each SDK 1 job records three entries (the job, a feed, then a partial cut), so two jobs
        // fill indexes 0 to 5.
        waitUntil { IminPrintUtils.received.size == 3 }
        print(PrintService.PRINTER_IMIN1, "", "R2")
        waitUntil { IminPrintUtils.received.size == 6 }
        val got = IminPrintUtils.received
        assertTrue((got[0] as Bitmap).sameAs(ticket))
        assertArrayEquals(r2, got[3] as ByteArray)
        // A feed ESC J with n 0x4B = 75 follows each job, at indexes 1 and 4; a partial cut GS V 1
        // follows at 2 and 5.
        listOf(1, 4).forEach { assertArrayEquals(hex("1b4a4b"), got[it] as ByteArray) }
        listOf(2, 5).forEach { assertArrayEquals(hex("1d5601"), got[it] as ByteArray) }
        // R2 ends with the drawer command, yet on this printer kind the drawer counter stays at 0.
        assertEquals(0, IminSDKManager.cashBoxOpened)
    }

    @Test
    fun imin1FalconOpensDrawerOnlyWhenJobEndsWithDrawerCommand() {
        print(PrintService.PRINTER_IMIN1_FALCON, "", "R1")
        waitUntil { IminPrintUtils.received.size == 3 }
        // R1 has no drawer command, so the drawer stays shut.
        assertEquals(0, IminSDKManager.cashBoxOpened)
        print(PrintService.PRINTER_IMIN1_FALCON, "", "R2")
        waitUntil { IminPrintUtils.received.size == 6 }
        // The raw bytes, drawer command included, still reach the printer unchanged.
        assertArrayEquals(r2, IminPrintUtils.received[3] as ByteArray)
        // R2's trailing drawer command also leads to exactly one opencashBox call.
        assertEquals(1, IminSDKManager.cashBoxOpened)
    }

    @Test
    fun imin2ServiceGetsImageAndRawJob() {
        print(PrintService.PRINTER_IMIN2, "", "T1")
        // PrinterHelper records only once initPrinterService has bound its service, so this wait
        // also covers the binding.
        waitUntil { PrinterHelper.received.size == 1 }
        print(PrintService.PRINTER_IMIN2, "", "R1")
        waitUntil { PrinterHelper.received.size == 2 }
        assertTrue((PrinterHelper.received[0] as Bitmap).sameAs(ticket))
        assertArrayEquals(r1, PrinterHelper.received[1] as ByteArray)
    }

    @Test
    fun unknownPrinterTypeTellsUserItIsNotConfigured() {
        print("NINGUNA", "", "T1")
        // An unknown printer kind prints nothing; this toast is the only result.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Impresora NO configurada" }
    }
}
