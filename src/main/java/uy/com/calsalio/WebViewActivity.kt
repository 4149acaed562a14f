/*
 * Hosts the web app in a WebView and gives its JavaScript access to device features, unless a
 * pgapp URI opened the activity; then it only runs the transaction confirmation and finishes.
 * Methods that touch views or the WebView post to the UI thread with runOnUiThread, so they can be
 * called from any thread, and longer jobs run in lifecycleScope. Results reach the page by calling
 * the JavaScript function named in callbackFunction, and failures go to callbackErrorFunction or a
 * toast, so the page must set those names before it calls. Settings are read from and saved to the
 * shared PGAppConfig.INSTANCE.
 */
package uy.com.calsalio

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.dalvivo.integration.endpoints.cierrelote.CierreLoteUseCase
import com.dalvivo.integration.endpoints.print_ticket.PrintTicketRequest
import com.dalvivo.integration.endpoints.print_ticket.PrintTicketUseCase
import com.dalvivo.integration.endpoints.processtransaction.ProcessTransactionUseCase
import com.dalvivo.integration.endpoints.reimpresion.ReImpresionRequest
import com.dalvivo.integration.endpoints.reimpresion.ReImpresionUseCase
import com.dalvivo.integration.endpoints.standalone.StandaloneRequest
import com.dalvivo.integration.endpoints.standalone.StandaloneUseCase
import com.dalvivo.integration.endpoints.ultimatransaccion.UltimaTransaccionRequest
import com.dalvivo.integration.endpoints.ultimatransaccion.UltimaTransaccionUseCase
import java.net.URL
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.utils.PGJSONObject
import uy.com.calsalio.utils.RestUtils
import uy.com.calsalio.webview.MyWebChromeClient
import uy.com.calsalio.webview.PGWebInterface
import uy.com.dormelin.prewebapp.print.PrintService

/**
 * The web app in a WebView, with PGWebInterface as its JavaScript bridge under the name "Android".
 * Started by the confirmation deep link (pgapp://progestionapp/v1/confirmtest) it only asks the user
 * to confirm the payment app's transaction and answers the payment app with its activity result.
 */
class WebViewActivity : ComponentActivity() {
    /**
     * Set in onCreate only on the web-app path; on the confirmation path it stays uninitialized,
     * so no method that uses it may run there.
     */
    lateinit var webView: WebView
    /**
     * One RestUtils per activity; imprimir fetches print jobs through it.
     */
    val restUtil = RestUtils()

    /**
     * Name of a page function to run on Back; empty means Back finishes the activity. The names
     * set here live only in this instance.
     */
    private var backFunction = ""
    /**
     * There is a single slot, so every pending request answers to whichever function was set last.
     */
    private var callbackFunction = ""
    /**
     * When empty, nadFailure shows a toast instead of calling the page.
     */
    private var callbackErrorFunction = ""

    // Use cases register their activity-result launchers, so they are built with the activity.
    val getNetTransaccion = ProcessTransactionUseCase(this)
    val getNetCierreLote = CierreLoteUseCase(this)
    val getNetStandalone = StandaloneUseCase(this)
    val getNetUltimaTransaccion = UltimaTransaccionUseCase(this)
    val getNetPrintTicket = PrintTicketUseCase(this)
    val getNetReImpresion = ReImpresionUseCase(this)

    /**
     * Registered as a field because launchers must exist before the activity starts. Success needs
     * both RESULT_OK and a barcode extra; any other outcome, including OK without the extra,
     * reports a cancelled read.
     */
    private val barcodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val barcode = result.data?.getStringExtra("barcode")
        if (result.resultCode == RESULT_OK && barcode != null) wvCallback(JSONObject().put("barcode", barcode).toString())
        else nadFailure(Exception("Lectura de código cancelada"))
    }

    /**
     * A granted permission reruns getGPS, which now passes its check and answers the pending
     * request; a denial answers with the error.
     */
    private val gpsPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) getGPS() else nadFailure(Exception("Permiso de ubicación denegado"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the scheme is tested, so any pgapp URI takes the confirmation path; returning skips
        // the layout and all WebView setup below.
        if (intent.data?.scheme == "pgapp") {
            confirmarTransaccion(intent)
            return
        }
        setContentView(R.layout.activity_webview)
        webView = ActivityCompat.requireViewById(this, R.id.webView)
        val config = PGAppConfig.INSTANCE
        // Hides the status and navigation bars for this window when full screen is configured.
        if (config.PANTALLA_COMPLETA)
            WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        // clearCache(true) also drops disk files; with CLEAR_COOKIES all cookies go, so a stored
        // web session ends on each start.
        if (config.CLEAR_CACHE) webView.clearCache(true)
        if (config.CLEAR_COOKIES) CookieManager.getInstance().removeAllCookies(null)

        // The web app needs JavaScript and DOM storage to run.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        // The page reaches the bridge as window.Android.
        webView.addJavascriptInterface(PGWebInterface(this), "Android")
        // When the page has registered a backFunction, Back only calls it and lets the page
        // decide; the activity finishes only when none is set.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backFunction.isNotEmpty()) webView.evaluateJavascript("$backFunction()", null) else finish()
            }
        })
        // URL_INICIAL may be a path under PG_URL or a whole address
        webView.loadUrl(URL(URL(config.PG_URL), config.URL_INICIAL).toString())
    }

    /**
     * Returns, as JSON text, exactly these eleven keys; addresses, credentials and the user agent
     * are not included.
     */
    fun getConfig(): String = with(PGAppConfig.INSTANCE) {
        JSONObject().put("HASH", HASH).put("DISP_ID", DISP_ID).put("DISP_INFO", DISP_INFO).put("NOMBRE", NOMBRE)
            .put("TIPO", TIPO).put("PRINT_TYPE", PRINT_TYPE).put("PRINT_NAME", PRINT_NAME).put("PRINT_MAC", PRINT_MAC)
            .put("GETNET_EMPCOD", GETNET_EMPCOD).put("GETNET_TERMCOD", GETNET_TERMCOD)
            .put("GETNET_MULT_EMP", GETNET_MULT_EMP).toString()
    }

    fun setConfig(config: String) {
        // Text that is not a JSON object throws here, before anything changes. Only the three
        // print keys are read, each absent key keeps its current value, and the result is saved at
        // once, so the next print uses it.
        val json = JSONObject(config)
        with(PGAppConfig.INSTANCE) {
            PRINT_TYPE = json.optString("PRINT_TYPE", PRINT_TYPE)
            PRINT_NAME = json.optString("PRINT_NAME", PRINT_NAME)
            PRINT_MAC = json.optString("PRINT_MAC", PRINT_MAC)
            savePrefs()
        }
    }

    /** The paired Bluetooth devices, as [{PRINT_NAME, PRINT_MAC}], to the callback function. */
    fun getConfigBT() = runOnUiThread {
        // Reading paired devices needs the Bluetooth connect permission on newer Android; without
        // it the SecurityException goes to nadFailure. A device with no adapter gives an empty
        // list, [].
        try {
            val lista = JSONArray()
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.forEach {
                lista.put(JSONObject().put("PRINT_NAME", it.name).put("PRINT_MAC", it.address))
            }
            wvCallback(lista.toString())
        } catch (e: SecurityException) {
            nadFailure(e)
        }
    }

    /** MainActivity anew (the one below, still showing "Cargando ...", is replaced): it loads the configuration again. */
    fun openConfig() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    fun setBackFunction(backFunction: String) {
        this.backFunction = backFunction
    }

    fun setUserAgent(userAgent: String) {
        // Unlike the callback names, the user agent is written to preferences at once and survives
        // a restart.
        PGAppConfig.INSTANCE.PG_USER_AGENT = userAgent
        PGAppConfig.INSTANCE.savePrefs()
    }

    fun setCallbackFunction(callbackFunction: String) {
        this.callbackFunction = callbackFunction
    }

    fun setCallbackErrorFunction(callbackFunction: String) {
        this.callbackErrorFunction = callbackFunction
    }

    fun showToast(message: String) = runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** The device's location, as {lat, lng}, to the callback function. */
    fun getGPS(): Unit = runOnUiThread {
        // Without fine location permission, asks for it and stops; the launcher's result either
        // reruns this method or reports the denial.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return@runOnUiThread
        }
        val enviar = { loc: Location? ->
            if (loc != null) wvCallback(JSONObject().put("lat", loc.latitude).put("lng", loc.longitude).toString())
            else nadFailure(Exception("Ubicación no disponible"))
        }
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Tries the last GPS fix, then the last network fix; either may be old. If both are null,
        // it asks for a fresh GPS fix instead.
        val ultima = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // getCurrentLocation can deliver null when no fix is obtained, which reaches enviar and
        // becomes the unavailable error.
        if (ultima != null) enviar(ultima)
        else LocationManagerCompat.getCurrentLocation(lm, LocationManager.GPS_PROVIDER, null as android.os.CancellationSignal?,
            ContextCompat.getMainExecutor(this)) { enviar(it) }
    }

    /**
     * The scanner activity's result comes back to barcodeLauncher.
     */
    fun startBarcodeScan() = runOnUiThread {
        barcodeLauncher.launch(Intent(this, BarcodeScannerActivity::class.java))
    }

    /**
     * setPackage limits the intent to that one app, so no other app handles the URI.
     */
    fun abrirWaze(uri: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage("com.waze"))
    }

    fun abrirGoogleMaps(uri: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps"))
    }

    /**
     * The fetched bytes must be an image BitmapFactory can decode; printRawUrl sends them to the
     * printer unchanged instead.
     */
    fun printImageUrl(url: String, item: String) = imprimir(RestUtils.PG_URL_PRINT, url, item) { datos ->
        PrintService.getInstance().printImage(BitmapFactory.decodeByteArray(datos, 0, datos.size))
    }

    fun printRawUrl(url: String, item: String) = imprimir(RestUtils.PG_URL_PRINT_RAW, url, item) { datos ->
        PrintService.getInstance().printRaw(datos)
    }

    /** Fetches the print job (url, under the server's print path) and prints it on the configured printer. */
    private fun imprimir(ruta: String, url: String, item: String, imprime: (ByteArray) -> Unit) {
        // Runs on lifecycleScope, so a fetch still running is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            // The address is plain concatenation, PG_URL + ruta + url, with no separator added, so
            // the parts must already carry their slashes. The printer is configured with the
            // current PRINT_TYPE and PRINT_MAC before every job, so a setConfig change applies to
            // the next print. Any failure, in the fetch or the print, only shows a toast; the
            // page's error function is not called.
            restUtil.getDataPGRaw(PGAppConfig.INSTANCE.PG_URL + ruta + url, mapOf("item" to item)).mapCatching { datos ->
                PrintService.getInstance().configure(this@WebViewActivity, PGAppConfig.INSTANCE.PRINT_TYPE, PGAppConfig.INSTANCE.PRINT_MAC)
                imprime(datos)
            }.onFailure { showToast(it.message ?: it.toString()) }
        }
    }

    /**
     * Returns at once; the work runs in a coroutine tied to the activity's lifecycle.
     */
    fun nadTransaccion(datos: String) {
        lifecycleScope.launch { runNadTransaccion(datos) }
    }

    fun nadCierreLote(datos: String) {
        lifecycleScope.launch { runNadCierreLote(datos) }
    }

    /**
     * Builds the request from the stored GETNET_EMPCOD and GETNET_TERMCOD; the reply reaches the
     * page through nadGo.
     */
    fun nadStandalone() = nadGo({ getNetStandalone.execute(StandaloneRequest(it.GETNET_EMPCOD, it.GETNET_TERMCOD)) }) { it.encode() }

    /**
     * Same as nadStandalone, plus GETNET_MULT_EMP.
     */
    fun nadUltimaTransaccion() = nadGo({
        getNetUltimaTransaccion.execute(UltimaTransaccionRequest(it.GETNET_EMPCOD, it.GETNET_TERMCOD, it.GETNET_MULT_EMP))
    }) { it.encode() }

    /** Prints the web page as it is shown on the payment terminal. */
    fun nadPrintTicket(modo: Int) = runOnUiThread {
        // Captures the whole root view as drawn now, so it must already be laid out: a zero width
        // or height makes createBitmap throw. Drawing needs the UI thread, hence runOnUiThread.
        val pantalla = ActivityCompat.requireViewById<View>(this, R.id.webViewRoot)
        val ticket = Bitmap.createBitmap(pantalla.width, pantalla.height, Bitmap.Config.ARGB_8888)
        pantalla.draw(Canvas(ticket))
        nadGo({ getNetPrintTicket.execute(PrintTicketRequest(it.GETNET_EMPCOD, it.GETNET_TERMCOD, it.GETNET_MULT_EMP, ticket)) }) { it.encode() }
    }

    fun nadReImprimir() = nadGo({ getNetReImpresion.execute(ReImpresionRequest(it.GETNET_EMPCOD, it.GETNET_TERMCOD)) }) { it.encode() }

    /** Runs a payment-app job and hands its reply, with TermCod added, to the web app. */
    private fun <T> nadGo(job: suspend (PGAppConfig) -> Result<T>, encode: (T) -> String) {
        // job receives the shared config. encode must give JSON object text, since it is parsed
        // again to add TermCod: if encode returns {"Ok":true} and GETNET_TERMCOD is T1, the page
        // gets {"Ok":true,"TermCod":"T1"}. An existing TermCod key is replaced.
        lifecycleScope.launch {
            job(PGAppConfig.INSTANCE).fold(onSuccess = { response ->
                wvCallback(JSONObject(encode(response)).put("TermCod", PGAppConfig.INSTANCE.GETNET_TERMCOD).toString())
            }, onFailure = { error ->
                nadFailure(error as Exception)
            })
        }
    }

    /**
     * The JSON text is pasted in as a JavaScript literal, so the page receives an object, not a
     * string: with callbackFunction onOk and json {"lat":1}, the page runs onOk({"lat":1}).
     */
    fun wvCallback(json: String) = runOnUiThread {
        webView.evaluateJavascript("$callbackFunction($json)", null)
    }

    /**
     * JSONObject.quote turns the message into a quoted, escaped JavaScript string, so quotes or
     * newlines in it cannot break the call: the message a"b becomes "a\"b".
     */
    fun nadFailure(exception: Exception) = runOnUiThread {
        val mensaje = exception.message ?: exception.toString()
        if (callbackErrorFunction.isEmpty()) showToast(mensaje)
        else webView.evaluateJavascript("$callbackErrorFunction(${JSONObject.quote(mensaje)})", null)
    }

    /**
     * The payment app's confirmation call: keeps the transaction's id once the user confirms it, and
     * answers with RESULT_OK ({TransactionId, Confirmada} under "data") or RESULT_CANCELED ("error").
     */
    private fun confirmarTransaccion(pedido: Intent) {
        // lifecycleScope runs on the main thread, so the dialog can be built here while the
        // coroutine waits for the user.
        lifecycleScope.launch {
            // A missing data extra parses as {}, and optLong then yields 0 for an absent or
            // non-numeric TransactionId.
            val datos = PGJSONObject(pedido.getStringExtra("data") ?: "{}")
            val id = datos.optLong("TransactionId")
            val confirmada = showDialogConfirm("¿Confirma la transacción $id?")
            // 0 marks no confirmed transaction, so a rejection also clears any id kept before.
            PGAppConfig.INSTANCE.TRANSACCION_ID = if (confirmada) id else 0L
            PGAppConfig.INSTANCE.savePrefs()
            // The caller gets a data extra only on confirmation and an error extra only on
            // rejection.
            if (confirmada) setResult(RESULT_OK, Intent().putExtra("data", JSONObject().put("TransactionId", id).put("Confirmada", true).toString()))
            else setResult(RESULT_CANCELED, Intent().putExtra("error", "Transacción no confirmada"))
            // Returns to the calling app; this path never shows the WebView.
            finish()
        }
    }

    /**
     * Suspends until one of the three listeners resumes cont; the returned Boolean is whatever it
     * resumes with. The cancel listener covers dismissal without a button, such as Back.
     */
    suspend fun showDialogConfirm(mensaje: String): Boolean = suspendCancellableCoroutine { cont ->
        AlertDialog.Builder(this, R.style.AlertDialogCustom)
            .setTitle("Confirmar transacción")
            .setMessage(mensaje)
            .setPositiveButton("Confirmar", ShowDialogConfirmPositiveListener(cont))
            .setNegativeButton("Cancelar", ShowDialogConfirmNegativeListener(cont))
            .setOnCancelListener(ShowDialogConfirmCancelListener(cont))
            .show()
    }
}
