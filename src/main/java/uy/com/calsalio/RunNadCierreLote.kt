/*
 * Builds a CierreLoteRequest from a JSON string sent by the web view, taking the company and
 * terminal codes from PGAppConfig and the options from the JSON. It returns the encoded response,
 * tagged with TermCod, through wvCallback, or hands the error to nadFailure.
 */
package uy.com.calsalio

import com.dalvivo.integration.endpoints.cierrelote.CierreLoteConfiguration
import com.dalvivo.integration.endpoints.cierrelote.CierreLoteRequest

import org.json.JSONObject

import uy.com.calsalio.utils.PGAppConfig
import uy.com.calsalio.utils.PGJSONObject

suspend fun WebViewActivity.runNadCierreLote(datos: String) {


    val jsonData = PGJSONObject(datos)

    // ConsultaUltimoCierre defaults to true. The print settings fall back to 0 when Configuracion
    // is missing or the value is not an Int, so 1.0 gives 0.
    val cierre_lote_request = CierreLoteRequest(
        PGAppConfig.INSTANCE.GETNET_EMPCOD, PGAppConfig.INSTANCE.GETNET_TERMCOD, PGAppConfig.INSTANCE.GETNET_MULT_EMP, jsonData.optBoolean("ConsultaUltimoCierre", true),
        CierreLoteConfiguration(
            jsonData.optJSONObject("Configuracion")?.opt("ImpresionTipo") as? Int ?: 0,
            jsonData.optJSONObject("Configuracion")?.opt("ImpresionModo") as? Int ?: 0,
        )
    )

    val result = getNetCierreLote.execute(cierre_lote_request)

    result.fold(onSuccess = { response ->
        val jsonReturn = JSONObject(response.encode()).apply {
            put("TermCod", PGAppConfig.INSTANCE.GETNET_TERMCOD)
        }
        wvCallback(jsonReturn.toString())
    }, onFailure = { error ->
        nadFailure(error as Exception)
    })
}
