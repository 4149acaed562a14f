/*
 * Builds WebViewActivity with Robolectric after seeding the PGAppConfig singleton (preferences,
 * base URL, start path, cookie clearing) and planting a cookie. It then drives each bridge method
 * as the page would, through the object registered under the name Android. Results are read back
 * from the shadow WebView's last evaluated JavaScript, from started intents, stored preferences or
 * toasts. Methods that wait for an activity result or a permission answer are completed by hand
 * with receiveResult or onRequestPermissionsResult.
 */
package uy.com.calsalio

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.StubServer
import stubs.WebAppServer
import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.webview.MyWebChromeClient
import uy.com.calsalio.webview.PGWebInterface

/** Each bridge job called as the web page calls it: through the object registered on the WebView. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: WebViewActivity
    private lateinit var web: ShadowWebView
    private lateinit var bridge: PGWebInterface

    @Before
    fun start() {
        PGAppConfig.INSTANCE.apply {
            // shared points at the same preferences file the tests read back, so setConfig and
            // setUserAgent can be checked there.
            shared = app.getSharedPreferences("PGApp", 0)
            PG_URL = "http://127.0.0.1:8/"
            URL_INICIAL = "app/caja1"
            CLEAR_COOKIES = true
        }
        // The cookie is planted before the activity is built; with CLEAR_COOKIES true, the first
        // test expects it to be gone.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8/", "sesion=1")
        activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        web = shadowOf(activity.webView)
        bridge = web.getJavascriptInterface("Android") as PGWebInterface
        bridge.setCallbackFunction("ok")
        bridge.setCallbackErrorFunction("fallo")
    }

    @Test
    fun opensTheDevicesPageWithTheBridge() {
        // The loaded URL is PG_URL followed by URL_INICIAL.
        assertEquals("http://127.0.0.1:8/app/caja1", web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(web.webChromeClient is MyWebChromeClient)
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:8/"))
    }

    @Test
    fun setConfigKeepsThePrinterAndGetConfigGivesIt() {
        // PRINT_NAME is checked in preferences, and the other two values through getConfig.
        bridge.setConfig("""{"PRINT_TYPE":"XP_USB","PRINT_NAME":"Caja","PRINT_MAC":"00:11:22:33:44:55"}""")
        bridge.setUserAgent("PGWeb/1.0")
        val config = JSONObject(bridge.getConfig())
        assertEquals("XP_USB", config.getString("PRINT_TYPE"))
        assertEquals("00:11:22:33:44:55", config.getString("PRINT_MAC"))
        val prefs = app.getSharedPreferences("PGApp", 0)
        assertEquals("Caja", prefs.getString("PRINT_NAME", null))
        assertEquals("PGWeb/1.0", prefs.getString("PG_USER_AGENT", null))
    }

    @Test
    fun getConfigBTSendsThePairedDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("XP-58")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        bridge.getConfigBT()
        // Each bonded device becomes one object with its name and MAC, passed to the ok callback.
        assertEquals("""ok([{"PRINT_NAME":"XP-58","PRINT_MAC":"00:11:22:33:44:55"}])""", web.lastEvaluatedJavascript)
    }

    @Test
    fun openConfigReturnsToMainActivity() {
        bridge.openConfig()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backButtonCallsTheWebAppsBackFunction() {
        bridge.setBackFunction("volver")
        // With a back function set, the back press evaluates volver() instead of finishing the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("volver()", web.lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun showToastShowsTheMessage() {
        bridge.showToast("Hola")
        assertEquals("Hola", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uncaughtExceptionShowsAToastAndAMainThreadCrashGoesOnToTheDefaultHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // The recording handler is installed first, so the test can see which crashes get handed
        // on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        app.onCreate() // MyApplication puts its handler over the default one
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread("worker"), RuntimeException("sin red"))
        // Idling runs whatever the handler queued on the main looper before the toast text is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("App crashed: sin red", ShadowToast.getTextOfLatestToast())
        assertTrue(handedOn.isEmpty())
        // A crash reported on the main thread is handed on to the recorded default handler.
        handler.uncaughtException(Looper.getMainLooper().thread, RuntimeException("fallo"))
        assertEquals("fallo", handedOn.single().message)
        // The default handler is process-wide, and other tests run in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    @Test
    fun getGPSAsksForThePermissionThenSendsTheLocation() {
        bridge.getGPS()
        val asked = shadowOf(activity).lastRequestedPermission
        // Denying the requested permission by hand makes the bridge report the error through
        // fallo.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("fallo(\"Permiso de ubicación denegado\")", web.lastEvaluatedJavascript)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = -34.9; longitude = -56.16 }
        // simulateLocation feeds the shadow LocationManager this fix, which the second getGPS call
        // sends as lat and lng once the permission is granted.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        bridge.getGPS()
        assertEquals("""ok({"lat":-34.9,"lng":-56.16})""", web.lastEvaluatedJavascript)
    }

    @Test
    fun barcodeScanSendsTheScannedText() {
        bridge.barcodeScan()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scan.intent.component?.className)
        // The scanner activity is not run here; its result is handed back directly with the
        // barcode extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("barcode", "7730123456789"))
        assertEquals("""ok({"barcode":"7730123456789"})""", web.lastEvaluatedJavascript)
    }

    @Test
    fun barcodeScanWithTheCameraDeniedSendsTheError() {
        bridge.barcodeScan()
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Here the scanner activity is built from the intent, so its own camera permission request
        // can be denied.
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, scan.intent).setup().get()
        val asked = shadowOf(scanner).lastRequestedPermission
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scanner.isFinishing)
        // The scanner's own result code and intent are passed back, carrying the cancellation the
        // web page receives.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("fallo(\"Lectura de código cancelada\")", web.lastEvaluatedJavascript)
    }

    @Test
    fun routesOpenInWazeAndGoogleMaps() {
        bridge.appWaze("https://waze.com/ul?ll=-34.9,-56.16&navigate=yes")
        val waze = shadowOf(activity).nextStartedActivity
        bridge.appGoogleMaps("google.navigation:q=-34.9,-56.16")
        val maps = shadowOf(activity).nextStartedActivity
        // Each link goes to its app by package name, with the URL passed through unchanged as the
        // intent data.
        assertEquals("com.waze", waze.`package`)
        assertEquals("https://waze.com/ul?ll=-34.9,-56.16&navigate=yes", waze.dataString)
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertEquals("google.navigation:q=-34.9,-56.16", maps.dataString)
    }

    @Test
    fun printWithNoPrinterConfiguredTellsTheUser() {
        // This test points PG_URL at a live local web-app server and gives it the session cookie.
        WebAppServer(StubServer.defaultDataFile()).start().use { server ->
            PGAppConfig.INSTANCE.PG_URL = server.baseUrl
            PGAppConfig.INSTANCE.PRINT_TYPE = "NINGUNA"
            CookieManager.getInstance().setCookie(server.baseUrl, "sesion=1")
            // The toast does not appear at once, so the loop below idles the main looper every 10
            // ms for up to 5 seconds until it shows.
            bridge.printRawUrl("R1", "1")
            val until = System.currentTimeMillis() + 5000
            while (ShadowToast.getTextOfLatestToast() != "Impresora NO configurada" && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertEquals("Impresora NO configurada", ShadowToast.getTextOfLatestToast())
        }
    }
}
