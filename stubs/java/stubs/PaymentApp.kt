// Stand-in for the card-payment app (the getnet://transactv4/v1/... deep links), which can't be had here.
// answer(intent) takes the Intent that DeepLinkUseCase launches (the deep link URI, the request JSON under the
// extra "data") and returns what the payment app's activity would finish with: (RESULT_OK, Intent with the reply
// JSON under "data") or (RESULT_CANCELED, Intent with the refusal under "error"). The run hands it back to the app
// as the activity result, e.g. shadowOf(activity).receiveResult(intent, resultCode, resultIntent).
// One instance is one terminal and holds the transactions it made; a transaction's TransactionId and Ticket are
// both its sequence number. Amounts are in cents, as the requests send them.
// - procesartransaccion, procesartransaccionlecturaprevia (amount in Monto, else MontoTAP): refused when EmpCod or
//   TermCod is blank, Operacion is not VTA/DEV, the amount is not a positive number or MonedaISO is not 0858/0840;
//   a DEV is declined (CodRespuesta "25") unless TicketOriginal names an approved sale it holds of at least its
//   amount; otherwise approved ("00") with the next TransactionId and Ticket, the open Lote and a voucher
//   (DatosTransaccion null). For an approved one whose ConfirmarTransaccionCallback names a deep link, it first
//   starts Intent(ACTION_VIEW, that URI) whose extra "data" is the JSON {"TransactionId": <long>, "Operacion",
//   "Monto", "MonedaISO"} (from the Context it was given, FLAG_ACTIVITY_NEW_TASK); it does not wait for the app's
//   answer: the app decides by matching the reply's TransactionId. CargarDatosTarjetaCallback is not called.
// - ultimatransaccion: the last transaction it made (Monto in currency units). reimpresion: reprints its voucher.
// - impresionticket: prints the Base64 PNG under "ticketBase64" (declined when it is missing or no image).
// - cierrelote: closes the open batch over its approved transactions (voucher: totals per currency and
//   operation) and opens the next; ConsultaUltimoCierre = true reports the last close instead.
// - standalone: the operator's own session on the terminal; replies with the open batch's state.
package stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class PaymentApp(private val context: Context) {
    private class Tx(val id: Long, val lote: Int, val aprobada: Boolean, val aut: String, val operacion: String,
                     val monto: Long, val moneda: String, val voucher: String)

    private val held = mutableListOf<Tx>()
    private var lote = 1
    private var lastClose: List<String>? = null

    fun answer(request: Intent): Pair<Int, Intent> {
        val uri = request.data
        val req = request.getStringExtra("data")?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (uri?.scheme != "getnet" || uri.host != "transactv4") return refuse("Deep link desconocido: $uri")
        if (req == null) return refuse("Datos inválidos")
        if (req.str("EmpCod").isNullOrBlank() || req.str("TermCod").isNullOrBlank()) return refuse("EmpCod y TermCod requeridos")
        val last = held.lastOrNull()
        return when (uri.lastPathSegment) {
            "procesartransaccion", "procesartransaccionlecturaprevia" -> transaccion(req)
            "ultimatransaccion" -> ok(if (last == null) reply(false, "25", "No hay transacciones").put("Transaccion", JSONObject.NULL)
                else reply(true, "00", "Última transacción").put("Transaccion", JSONObject().put("TransaccionId", last.id)
                    .put("Aprobada", last.aprobada).put("NroAutorizacion", last.aut).put("Operacion", last.operacion)
                    .put("Monto", last.monto / 100.0).put("Voucher", last.voucher)))
            "reimpresion" -> ok(if (last == null) reply(false, "25", "No hay transacción para reimprimir")
                else reply(true, "00", "Reimpresión de la transacción ${last.id}"))
            "impresionticket" -> {
                val png = req.str("ticketBase64")?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
                val ticket = png?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ok(if (ticket == null) reply(false, "12", "No hay ticket para imprimir")
                   else reply(true, "00", "Ticket impreso (${ticket.width}x${ticket.height})"))
            }
            "cierrelote" -> if (req.optBoolean("ConsultaUltimoCierre")) {
                ok(reply(lastClose != null, if (lastClose != null) "00" else "25", if (lastClose != null) "Último cierre" else "No hay cierres")
                    .put("Voucher", lastClose?.let { JSONArray(it) } ?: JSONObject.NULL))
            } else {
                val batch = held.filter { it.lote == lote && it.aprobada }
                val voucher = listOf("CIERRE DE LOTE $lote", "Empresa ${req.str("EmpCod")} Terminal ${req.str("TermCod")}") +
                    batch.groupBy { "${it.moneda} ${it.operacion}" }.map { (k, txs) -> "$k ${txs.size} ${amount(txs.sumOf { it.monto })}" }
                lastClose = voucher
                lote++
                ok(reply(true, "00", "Lote ${lote - 1} cerrado: ${batch.size} transacciones").put("Voucher", JSONArray(voucher)))
            }
            "standalone" -> ok(JSONObject().put("MsgRespuesta",
                "Terminal ${req.str("TermCod")}: lote $lote con ${held.count { it.lote == lote }} transacciones"))
            else -> refuse("Deep link desconocido: $uri")
        }
    }

    private fun transaccion(req: JSONObject): Pair<Int, Intent> {
        val op = req.str("Operacion")
        val monto = (req.str("Monto") ?: req.str("MontoTAP"))?.toLongOrNull()
        val moneda = req.str("MonedaISO")?.ifBlank { null } ?: "0858"
        if (op != "VTA" && op != "DEV") return refuse("Operación inválida: $op")
        if (monto == null || monto <= 0) return refuse("Monto inválido")
        if (moneda != "0858" && moneda != "0840") return refuse("Moneda no soportada: $moneda")
        val original = held.find { it.id == req.optLong("TicketOriginal", -1) && it.aprobada && it.operacion == "VTA" }
        val aprobada = op == "VTA" || original != null && original.moneda == moneda && original.monto >= monto
        val id = held.size + 1L
        val aut = if (aprobada) "%06d".format(id) else ""
        val voucher = listOf(if (op == "VTA") "VENTA" else "DEVOLUCION", "Empresa ${req.str("EmpCod")} Terminal ${req.str("TermCod")}",
            "Lote $lote Ticket $id", "Moneda $moneda Monto ${amount(monto)}", if (aprobada) "Autorización $aut" else "DENEGADA")
            .joinToString("\n")
        held += Tx(id, lote, aprobada, aut, op, monto, moneda, voucher)
        val callback = req.str("ConfirmarTransaccionCallback")
        if (aprobada && !callback.isNullOrBlank()) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("data", JSONObject().put("TransactionId", id).put("Operacion", op)
                    .put("Monto", monto.toString()).put("MonedaISO", moneda).toString()))
        }
        return ok(reply(aprobada, if (aprobada) "00" else "25", if (aprobada) "Aprobada" else "Transacción original no encontrada")
            .put("Lote", lote).put("NroAutorizacion", if (aprobada) aut else JSONObject.NULL).put("Ticket", id)
            .put("TarjetaId", req.opt("TarjetaId") ?: JSONObject.NULL).put("TarjetaCod", JSONObject.NULL)
            .put("TarjetaTipo", req.opt("TarjetaTipo") ?: JSONObject.NULL).put("EsOffline", false)
            .put("TransactionId", id).put("Voucher", voucher).put("DatosTransaccion", JSONObject.NULL))
    }

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)

    private fun amount(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

    private fun reply(aprobada: Boolean, cod: String, msg: String) =
        JSONObject().put("Aprobada", aprobada).put("CodRespuesta", cod).put("MsgRespuesta", msg)

    private fun ok(reply: JSONObject) = Activity.RESULT_OK to Intent().putExtra("data", reply.toString())

    private fun refuse(error: String) = Activity.RESULT_CANCELED to Intent().putExtra("error", error)
}
