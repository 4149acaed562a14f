/*
 * Exercises the payment jobs of the PGWebInterface bridge end to end. A test calls a nadGo method;
 * paymentAppAnswers then takes the intent the activity started for a result and lets PaymentApp
 * build the reply. It runs the confirmation round trip if one is asked for, feeds the reply back
 * and returns the last JavaScript the WebView evaluated. callback strips the ok( wrapper to parse
 * the JSON argument. PGAppConfig is a singleton, so setup resets TRANSACCION_ID to 0 and the
 * terminal codes before each test, which makes the first approved sale get id 1.
 */
package uy.com.calsalio

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import stubs.PaymentApp
import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.webview.PGWebInterface

/** The payment jobs from the bridge to the web app's callback, with the payment app's stand-in answering. */
@RunWith(RobolectricTestRunner::class)
class NadPaymentTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paymentApp = PaymentApp(app)
    private lateinit var activity: WebViewActivity
    private lateinit var web: ShadowWebView
    private lateinit var bridge: PGWebInterface
    /**
     * FacturaMontoIVA in this sale must come back unchanged in the approved reply.
     */
    private val sale = """{"Operacion":"VTA","MonedaISO":"0858","Monto":"15000","FacturaMontoIVA":"2705"}"""

    @Before
    fun start() {
        PGAppConfig.INSTANCE.apply {
            PG_URL = "http://127.0.0.1:8/"
            GETNET_EMPCOD = "EMP001"
            GETNET_TERMCOD = "TRM001"
            TRANSACCION_ID = 0L
        }
        // setup() takes the activity through create, start and resume, so the WebView and its
        // bridge exist before the shadow is read.
        activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        web = shadowOf(activity.webView)
        bridge = web.getJavascriptInterface("Android") as PGWebInterface
        // These name the web-page functions the bridge calls: successes show up as ok(...) and
        // failures as fallo(...) in the evaluated JavaScript.
        bridge.setCallbackFunction("ok")
        bridge.setCallbackErrorFunction("fallo")
    }

    /**
     * The payment app answers the deep link the app launched. When it calls the app's confirmation deep link,
     * the user answers its dialog with the button [confirm]. Returns the JavaScript the web view ran.
     */
    private fun paymentAppAnswers(confirm: Int? = null): String {
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        val (code, reply) = paymentApp.answer(sent)
        if (confirm != null) {
            // Skips started activities until the one with the pgapp scheme, the confirmation deep
            // link; first throws if none was started.
            val call = generateSequence { shadowOf(app).nextStartedActivity }.first { it.data?.scheme == "pgapp" }
            // Checks that the manifest routes that deep link to WebViewActivity before a second
            // instance is built from it.
            assertEquals(WebViewActivity::class.java.name, app.packageManager.resolveActivity(call, 0)!!.activityInfo.name)
            val confirmation = Robolectric.buildActivity(WebViewActivity::class.java, call).setup().get()
            ShadowAlertDialog.getLatestAlertDialog().getButton(confirm).performClick()
            // Idling the main looper runs the work the click queued, so the confirmation activity
            // is finishing before the check below.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(confirmation.isFinishing)
        }
        // Any confirmation has already been answered when this result is delivered, which is the
        // order the refused-sale test depends on.
        shadowOf(activity).receiveResult(sent, code, reply)
        shadowOf(Looper.getMainLooper()).idle()
        return web.lastEvaluatedJavascript
    }

    private fun callback(js: String) = JSONObject(js.removePrefix("ok(").removeSuffix(")"))

    /**
     * Runs one approved sale first, so the tests that use it see transaction 1 and their next
     * transaction gets id 2.
     */
    private fun confirmedSale() = bridge.nadGoTransaccion(sale).also { paymentAppAnswers(AlertDialog.BUTTON_POSITIVE) }

    @Test
    fun saleConfirmedByTheUserReachesTheCallback() {
        bridge.nadGoTransaccion(sale)
        val reply = callback(paymentAppAnswers(AlertDialog.BUTTON_POSITIVE))
        assertEquals(true, reply.getBoolean("Aprobada"))
        assertEquals(1L, reply.getLong("TransactionId"))
        assertEquals("TRM001", reply.getString("TermCod"))
        assertEquals("2705", reply.getString("FacturaMontoIVA"))
        assertEquals(1L, PGAppConfig.INSTANCE.TRANSACCION_ID)
    }

    @Test
    fun refundOfASaleReachesTheCallback() {
        confirmedSale()
        bridge.nadGoTransaccion("""{"Operacion":"DEV","MonedaISO":"0858","Monto":"5000","TicketOriginal":1,"DevolucionFK":"F-1"}""")
        val reply = callback(paymentAppAnswers(AlertDialog.BUTTON_POSITIVE))
        assertEquals(true, reply.getBoolean("Aprobada"))
        assertEquals(2L, reply.getLong("TransactionId"))
        assertEquals("F-1", reply.getString("DevolucionFK"))
    }

    @Test
    fun saleRefusedInTheConfirmationDialogIsInvalid() {
        bridge.nadGoTransaccion(sale)
        assertEquals("fallo(\"Transaccion inválida\")", paymentAppAnswers(AlertDialog.BUTTON_NEGATIVE))
        // A refused sale does not advance TRANSACCION_ID.
        assertEquals(0L, PGAppConfig.INSTANCE.TRANSACCION_ID)
    }

    @Test
    fun cancelInThePaymentAppReachesTheErrorCallback() {
        bridge.nadGoTransaccion("""{"Operacion":"VTA","MonedaISO":"0978","Monto":"15000"}""")
        // The reply for an unsupported currency goes to the error callback, and no confirmation
        // dialog is answered.
        assertEquals("fallo(\"Moneda no soportada: 0978\")", paymentAppAnswers())
    }

    @Test
    fun standaloneReachesTheCallback() {
        bridge.nadGoStandalone()
        val reply = callback(paymentAppAnswers())
        assertEquals("Terminal TRM001: lote 1 con 0 transacciones", reply.getString("MsgRespuesta"))
        assertEquals("TRM001", reply.getString("TermCod"))
    }

    @Test
    fun lastTransactionReachesTheCallback() {
        confirmedSale()
        bridge.nadGoUltimaTransaccion()
        assertEquals(1L, callback(paymentAppAnswers()).getJSONObject("Transaccion").getLong("TransaccionId"))
    }

    @Test
    fun printTicketSendsTheShownPage() {
        bridge.nadGoImprimir(0)
        val reply = callback(paymentAppAnswers())
        assertEquals(true, reply.getBoolean("Aprobada"))
        assertTrue(reply.getString("MsgRespuesta").startsWith("Ticket impreso"))
    }

    @Test
    fun reprintReachesTheCallback() {
        confirmedSale()
        bridge.nadGoReImprimir()
        assertEquals("Reimpresión de la transacción 1", callback(paymentAppAnswers()).getString("MsgRespuesta"))
    }

    @Test
    fun batchCloseReachesTheCallback() {
        confirmedSale()
        bridge.nadGoCerrarLote("""{"ConsultaUltimoCierre":false}""")
        val reply = callback(paymentAppAnswers())
        assertEquals("Lote 1 cerrado: 1 transacciones", reply.getString("MsgRespuesta"))
        assertEquals("TRM001", reply.getString("TermCod"))
    }
}
