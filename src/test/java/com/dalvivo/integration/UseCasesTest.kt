/*
 * Runs each payment use case end to end inside a Robolectric ComponentActivity. A use case starts
 * a deep link for a result, pay() picks up that started intent, lets a PaymentApp from the stubs
 * package build the reply, and hands it back as the activity result. setUp creates the activity,
 * builds all seven use cases while it is only created, and only then starts and resumes it.
 * Several tests depend on the PaymentApp remembering earlier calls within the same test, such as
 * sale ids, lote totals and the last close. A fresh PaymentApp is made in every setUp.
 */
package com.dalvivo.integration

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.dalvivo.integration.endpoints.cierrelote.CierreLoteRequest
import com.dalvivo.integration.endpoints.cierrelote.CierreLoteUseCase
import com.dalvivo.integration.endpoints.print_ticket.PrintTicketRequest
import com.dalvivo.integration.endpoints.print_ticket.PrintTicketUseCase
import com.dalvivo.integration.endpoints.processtransaction.ProcessTransactionRequest
import com.dalvivo.integration.endpoints.processtransaction.ProcessTransactionUseCase
import com.dalvivo.integration.endpoints.processtransactionpreviousread.ProcessTransactionPreviousReadRequest
import com.dalvivo.integration.endpoints.processtransactionpreviousread.ProcessTransactionPreviousReadUseCase
import com.dalvivo.integration.endpoints.reimpresion.ReImpresionRequest
import com.dalvivo.integration.endpoints.reimpresion.ReImpresionUseCase
import com.dalvivo.integration.endpoints.standalone.StandaloneRequest
import com.dalvivo.integration.endpoints.standalone.StandaloneUseCase
import com.dalvivo.integration.endpoints.ultimatransaccion.UltimaTransaccionRequest
import com.dalvivo.integration.endpoints.ultimatransaccion.UltimaTransaccionUseCase
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PaymentApp

/** Each use case launched from a ComponentActivity, with the payment app's stand-in giving the activity result. */
@RunWith(RobolectricTestRunner::class)
class UseCasesTest {
    private lateinit var activity: ComponentActivity
    private lateinit var transaction: ProcessTransactionUseCase
    private lateinit var previousRead: ProcessTransactionPreviousReadUseCase
    private lateinit var standalone: StandaloneUseCase
    private lateinit var ultima: UltimaTransaccionUseCase
    private lateinit var printTicket: PrintTicketUseCase
    private lateinit var reImpresion: ReImpresionUseCase
    private lateinit var cierreLote: CierreLoteUseCase
    private lateinit var paymentApp: PaymentApp

    /**
     * Monto is in hundredths. saleIsApproved expects "1500" to appear on the voucher as 15.00, and
     * the cierreLote test expects 1500 plus 500 to total 20.00.
     */
    private val sale = ProcessTransactionRequest.default().copy(EmpCod = "GLIC01", TermCod = "T00002", Monto = "1500")

    @Before
    fun setUp() {
        // create() moves the activity only to the created state, so the use cases below can still
        // register their result launchers.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        activity = controller.get()
        // The use cases register for activity results, which must happen before the activity starts.
        transaction = ProcessTransactionUseCase(activity)
        previousRead = ProcessTransactionPreviousReadUseCase(activity)
        standalone = StandaloneUseCase(activity)
        ultima = UltimaTransaccionUseCase(activity)
        printTicket = PrintTicketUseCase(activity)
        reImpresion = ReImpresionUseCase(activity)
        cierreLote = CierreLoteUseCase(activity)
        // Starting and resuming happen only after every use case has registered.
        controller.start().resume()
        // The payment app is bound to the same activity whose started intents it answers.
        paymentApp = PaymentApp(activity)
    }

    /** Runs [call], hands the launched deep link to [answer] and delivers its answer as the activity result. */
    private fun <T> pay(answer: (Intent) -> Pair<Int, Intent?> = { paymentApp.answer(it) }, call: suspend () -> Result<T>): Result<T> {
        // result stays null until the coroutine has received the activity result and call() has
        // returned.
        var result: Result<T>? = null
        // call() suspends inside the use case until the activity result arrives, so this launch
        // does not finish by itself.
        activity.lifecycleScope.launch { result = call() }
        // Runs queued main-thread work so the deep link has been started before it is read on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivityForResult takes the most recent started-for-result intent.
        // receiveResult needs that same intent to find the launcher that is waiting.
        val sent = shadowOf(activity).nextStartedActivityForResult.intent
        val (code, reply) = answer(sent)
        // Delivers code and reply to the launcher that started sent, which resumes the suspended
        // call.
        shadowOf(activity).receiveResult(sent, code, reply)
        // Lets the resumed coroutine run to the end and store result.
        shadowOf(Looper.getMainLooper()).idle()
        // Throws a NullPointerException if call() did not complete within the two looper drains.
        return result!!
    }

    @Test
    fun saleIsApproved() {
        val response = pay { transaction.execute(sale) }.getOrThrow()
        // The first sale made with a fresh payment app gets id 1.
        assertEquals(1L, response.transactionId)
        assertEquals(true, response.Aprobada)
        assertTrue(response.Voucher!!.contains("Monto 15.00"))
    }

    @Test
    fun previousReadTransactionChargesMontoTap() {
        val request = ProcessTransactionPreviousReadRequest.default().copy(EmpCod = "GLIC01", TermCod = "T00002", MontoTAP = "250")
        val response = pay { previousRead.execute(request) }.getOrThrow()
        // "00" is the response code the payment app returns for this approved read.
        assertEquals("00", response.CodRespuesta)
        // MontoTAP "250" appears as 2.50, the same hundredths rule as Monto.
        assertTrue(response.Voucher!!.contains("Monto 2.50"))
    }

    @Test
    fun standaloneRepliesWithItsMessage() {
        val response = pay { standalone.execute(StandaloneRequest.default()) }.getOrThrow()
        // Nothing has been sold yet in this test, so the message counts 0 transactions in lote 1.
        assertEquals("Terminal T00002: lote 1 con 0 transacciones", response.MsgRespuesta)
    }

    @Test
    fun ultimaTransaccionReportsTheLastSale() {
        val id = pay { transaction.execute(sale) }.getOrThrow().transactionId
        // The query sees the sale made on the previous line only because both go to the same
        // PaymentApp.
        val response = pay { ultima.execute(UltimaTransaccionRequest("GLIC01", "T00002")) }.getOrThrow()
        assertEquals(id, response.Transaccion!!.TransaccionId)
        // Monto comes back as a Double in units, so 1500 hundredths arrive as 15.0.
        assertEquals(15.0, response.Transaccion!!.Monto, 0.0)
    }

    @Test
    fun printTicketSendsTheBitmap() {
        val ticket = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // A 40 by 20 bitmap is enough. The reply quotes its size back, which shows the image
        // itself reached the payment app.
        val response = pay { printTicket.execute(PrintTicketRequest("GLIC01", "T00002", ticket = ticket)) }.getOrThrow()
        assertEquals(true, response.Aprobada)
        assertEquals("Ticket impreso (40x20)", response.MsgRespuesta)
    }

    @Test
    fun reImpresionReprintsTheLastTransaction() {
        // Before any sale, a reprint is answered but not approved.
        assertEquals(false, pay { reImpresion.execute(ReImpresionRequest.default()) }.getOrThrow().Aprobada)
        val id = pay { transaction.execute(sale) }.getOrThrow().transactionId
        // Once a sale exists, the reprint names that sale's id.
        assertEquals("Reimpresión de la transacción $id", pay { reImpresion.execute(ReImpresionRequest.default()) }.getOrThrow().MsgRespuesta)
    }

    @Test
    fun cierreLoteClosesTheBatchOverItsSales() {
        // Two sales, of 1500 and 500 hundredths, so the close counts 2 and its last voucher line
        // totals 20.00.
        pay { transaction.execute(sale) }
        pay { transaction.execute(sale.copy(Monto = "500")) }
        val closed = pay { cierreLote.execute(CierreLoteRequest.default()) }.getOrThrow()
        assertEquals("Lote 1 cerrado: 2 transacciones", closed.MsgRespuesta)
        assertEquals("0858 VTA 2 20.00", closed.Voucher!!.last())
        // ConsultaUltimoCierre asks again for the last close. Its voucher lines must equal those
        // of the close just made.
        val last = pay { cierreLote.execute(CierreLoteRequest.default().copy(ConsultaUltimoCierre = true)) }.getOrThrow()
        assertEquals(closed.Voucher, last.Voucher)
    }

    @Test
    fun refusalAndCancelBecomeFailures() {
        // Each case below ends as a failed Result whose exception message is checked, not as a
        // thrown exception.
        val refused = pay { transaction.execute(sale.copy(Operacion = "ANU")) }
        assertEquals("Operación inválida: ANU", refused.exceptionOrNull()!!.message)
        // RESULT_CANCELED with no data is reported as a cancel.
        val canceled = pay({ Activity.RESULT_CANCELED to null }) { standalone.execute(StandaloneRequest.default()) }
        assertEquals("Deep link was canceled", canceled.exceptionOrNull()!!.message)
        // RESULT_FIRST_USER is 1 on Android, so any code that is neither OK nor canceled shows up
        // as "code 1".
        val other = pay({ Activity.RESULT_FIRST_USER to Intent() }) { standalone.execute(StandaloneRequest.default()) }
        assertEquals("Deep link failed with code 1", other.exceptionOrNull()!!.message)
        // RESULT_OK with an Intent but no "data" extra counts as no data.
        val empty = pay({ Activity.RESULT_OK to Intent() }) { standalone.execute(StandaloneRequest.default()) }
        assertEquals("No data received from the deep link", empty.exceptionOrNull()!!.message)
        // An empty JSON object in "data" cannot be decoded into the sale response, and the
        // serialization error is passed through unchanged.
        val undecodable = pay({ Activity.RESULT_OK to Intent().putExtra("data", "{}") }) { transaction.execute(sale) }
        assertTrue(undecodable.exceptionOrNull() is kotlinx.serialization.SerializationException)
    }
}
