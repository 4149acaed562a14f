/*
 * Turns the web view's JSON into a ProcessTransactionRequest, runs it through getNetTransaccion
 * and reports the outcome back to the web view. Company and terminal codes come from PGAppConfig,
 * and everything else comes from the JSON, including three nested objects. A successful response
 * is accepted only when its transactionId matches the one stored in PGAppConfig, and the returned
 * JSON is enriched with TermCod and some of the input values. Failures and mismatches both go to
 * nadFailure.
 */
package uy.com.calsalio

import com.dalvivo.integration.endpoints.processtransaction.Comportamiento
import com.dalvivo.integration.endpoints.processtransaction.Configuracion
import com.dalvivo.integration.endpoints.processtransaction.Extendida
import com.dalvivo.integration.endpoints.processtransaction.ProcessTransactionRequest

import org.json.JSONObject

import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.utils.PGJSONObject

suspend fun WebViewActivity.runNadTransaccion(datos: String) {

    val jsonData = PGJSONObject(datos)

    // Operacion, MonedaISO and Monto are read with getString, so a missing key throws before any
    // request is sent. The other top-level fields have defaults, such as FacturaMonto "0",
    // FacturaConsumidorFinal true and TarjetaAlimentacion false. Values inside Comportamiento,
    // Extendida and Configuracion use as? casts, so a missing object, a missing key or a value of
    // another JSON type gives null: "Cuotas": "3", sent as a string, yields null. urlRetorno is
    // fixed whatever the input says.
    val transaccion_request =
        ProcessTransactionRequest.default().copy(
            PGAppConfig.INSTANCE.GETNET_EMPCOD,
            PGAppConfig.INSTANCE.GETNET_TERMCOD,
            PGAppConfig.INSTANCE.GETNET_MULT_EMP,
            jsonData.getString("Operacion"),
            jsonData.getString("MonedaISO"),
            jsonData.getString("Monto"),
            null,
            montoPropina = jsonData.optStringNull("MontoPropina", null),
            montoCashback = jsonData.optStringNull("MontoCashback", null),
            facturaConsumidorFinal = jsonData.optBoolean("FacturaConsumidorFinal", true),
            facturaMonto = jsonData.optString("FacturaMonto", "0"),
            facturaMontoGravado = jsonData.optStringNull("FacturaMontoGravado", null),
            facturaMontoIVA = jsonData.optStringNull("FacturaMontoIVA", null),
            facturaNro = jsonData.optIntNull("FacturaNro", null),
            tarjetaAlimentacion = jsonData.optBoolean("TarjetaAlimentacion", false),
            tarjetaId = jsonData.optIntNull("TarjetaId", null),
            emisorId = jsonData.optIntNull("EmisorId", null),
            adqId = jsonData.optIntNull("AdqId", null),
            nroVale = jsonData.optStringNull("NroVale", null),
            tarjetaTipo = jsonData.optStringNull("TarjetaTipo", null),
            ticketOriginal = jsonData.optIntNull("TicketOriginal", null),

            comportamiento =
                Comportamiento.default().copy(
                    modificarCuotas = jsonData.optJSONObject("Comportamiento")?.opt("ModificarCuotas") as? Boolean,
                    modificarDecretoLey = jsonData.optJSONObject("Comportamiento")?.opt("ModificarDecretoLey") as? Boolean,
                    modificarFactura = jsonData.optJSONObject("Comportamiento")?.opt("ModificarFactura") as? Boolean,
                    modificarMoneda = jsonData.optJSONObject("Comportamiento")?.opt("ModificarMoneda") as? Boolean,
                    modificarMontos = jsonData.optJSONObject("Comportamiento")?.opt("ModificarMontos") as? Boolean,
                    modificarPlan = jsonData.optJSONObject("Comportamiento")?.opt("ModificarPlan") as? Boolean,
                    modificarTipoCuenta = jsonData.optJSONObject("Comportamiento")?.opt("ModificarTipoCuenta") as? Boolean,
                ),
            extendida =
                Extendida.default().copy(
                    cuotas = jsonData.optJSONObject("Extendida")?.opt("Cuotas") as? Int,
                    decretoLeyId = jsonData.optJSONObject("Extendida")?.opt("DecretoLeyId") as? Int,
                    planVentaId = jsonData.optJSONObject("Extendida")?.opt("PlanVentaId") as? Int,
                    tarjetaDocIdentidad = jsonData.optJSONObject("Extendida")?.opt("TarjetaDocIdentidad") as? String,
                    tipoCuentaId = jsonData.optJSONObject("Extendida")?.opt("TipoCuentaId") as? Int,
                ),
            configuracion =
                Configuracion(
                    jsonData.optJSONObject("Configuracion")?.opt("ImpresionTipo") as? Int,
                    jsonData.optJSONObject("Configuracion")?.opt("ImpresionModo") as? Int,
                ),
            urlRetorno = "pgapp://progestionapp/v1/confirmtest",

            )

    val result = getNetTransaccion.execute(transaccion_request)

    // Folding the Result means each outcome ends in exactly one call, either wvCallback or
    // nadFailure.
    result.fold(onSuccess = { response ->
        // Validamos que el TransactionId es correspondiente a la sesion anterior o sea a la web.
        if (response.transactionId == null || response.transactionId != PGAppConfig.INSTANCE.TRANSACCION_ID) {
            // A response that succeeded at the transport level is still reported as a failure here
            // when its id is null or differs from the stored TRANSACCION_ID.
            nadFailure(Exception("Transaccion inválida"))
        } else {
            val jsonResult = JSONObject(response.encode()).apply {
                put("TermCod", PGAppConfig.INSTANCE.GETNET_TERMCOD)
                // FacturaMontoIVA is echoed from the request input, and put replaces any value of
                // that name produced by encode.
                put("FacturaMontoIVA", jsonData.optStringNull("FacturaMontoIVA", null))
                // DevolucionFK is added only when the input had that key, so otherwise the
                // callback JSON leaves it out.
                if (jsonData.has("DevolucionFK")) put("DevolucionFK", jsonData.optStringNull("DevolucionFK", null))
            }
            wvCallback(jsonResult.toString())
        }
    }, onFailure = { error ->
        nadFailure(error as Exception)
    })
}
