/*
 * Models a transaction request sent as JSON and checks it before use. A caller gets an instance
 * from decode, which reads JSON and skips unknown keys, or from default with fields replaced.
 * validate checks each field against its allowed values and stops at the first failure.
 * validateInitialProcessTransaction adds the rule that MontoTAP is empty. operation and
 * shouldPrint turn the raw Operacion and Configuracion values into the forms used elsewhere,
 * encode writes the instance back to JSON, and the isInRange extension backs every numeric string
 * check.
 */
package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The JSON keys are the wire format: a property named otherwise keeps its key through @SerialName.
 */
@Serializable
data class ProcessTransactionRequest(
    val EmpCod: String,
    val TermCod: String,
    val MultiEmp: Int,
    val Operacion: String,
    val MonedaISO: String?,
    val Monto: String?,
    val MontoTAP: String?,
    val MontoTAPOculto: Boolean?,
    @SerialName("MontoPropina") val montoPropina: String?,
    @SerialName("MontoCashback") val montoCashback: String?,
    @SerialName("FacturaConsumidorFinal") val facturaConsumidorFinal: Boolean?,
    @SerialName("FacturaMonto") val facturaMonto: String?,
    @SerialName("FacturaMontoGravado") val facturaMontoGravado: String?,
    @SerialName("FacturaMontoIVA") val facturaMontoIVA: String?,
    @SerialName("FacturaNro") val facturaNro: Int?,
    @SerialName("TarjetaAlimentacion") val tarjetaAlimentacion: Boolean?,
    @SerialName("TarjetaId") val tarjetaId: Int?,
    @SerialName("EmisorId") val emisorId: Int?,
    @SerialName("AdqId") val adqId: Int?,
    @SerialName("NroVale") val nroVale: String?,
    @SerialName("TarjetaTipo") val tarjetaTipo: String?,
    @SerialName("TicketOriginal") val ticketOriginal: Int?,
    @SerialName("Comportamiento") val comportamiento: Comportamiento?,
    @SerialName("Extendida") val extendida: Extendida?,
    @SerialName("Configuracion") val configuracion: Configuracion?,
    @SerialName("ConfirmarTransaccionCallback") val urlRetorno: String,
    val CargarDatosTarjetaCallback: String? = null
) {
    /**
     * Maps both the short codes and the English words to one Spanish name, so "SALE" gives
     * "VENTA". Any other value, including lowercase "vta", throws instead of returning a failure
     * Result.
     */
    fun operation(): String {
        return when (Operacion) {
            "VTA", "SALE" -> "VENTA"
            "DEV", "REFUND" -> "DEVOLUCION"
            else -> throw IllegalArgumentException("Invalid operation: $Operacion")
        }
    }

    /**
     * Printing is the fallback. A missing Configuracion or ImpresionTipo yields true, 0 yields
     * true, and any other value, such as 9, yields false.
     */
    fun shouldPrint(): Boolean {
        val impresionTipo = configuracion?.impresionTipo ?: return true
        return impresionTipo == 0
    }

    // Validates the request for the initial process transaction, which should not have a MontoTAP field
    fun validateInitialProcessTransaction(): Result<Unit> {
        // The general checks run first, so a request with both a bad EmpCod and a MontoTAP reports
        // only the EmpCod error.
        validate().onFailure { return Result.failure(it) }
        // Blank counts as empty here, so "" and "  " pass, while "0" is rejected.
        if (!MontoTAP.isNullOrBlank())
            return Result.failure(IllegalArgumentException("MontoTAP debe ser vacío"))
        return Result.success(Unit)
    }

    /**
     * Checks run in a fixed order and return at the first failure, so the caller gets only one
     * error message. All numeric bounds are inclusive.
     */
    fun validate(): Result<Unit> {
        // Comparing with uppercase() lets digits through, so "AB1234" passes, while "ab1234" or a
        // five-character code fails.
        if (EmpCod.length != 6 || EmpCod != EmpCod.uppercase())
            return Result.failure(IllegalArgumentException("EmpCod debe ser un string de 6 caracteres en mayúsculas"))
        if (TermCod.length != 6 || TermCod != TermCod.uppercase())
            return Result.failure(IllegalArgumentException("TermCod debe ser un string de 6 caracteres en mayúsculas"))
        if (Operacion != "VTA" && Operacion != "DEV")
            return Result.failure(IllegalArgumentException("Operación inválida: $Operacion"))
        // A null or blank currency skips this check.
        if (!MonedaISO.isNullOrBlank() && MonedaISO != "0858" && MonedaISO != "0840")
            return Result.failure(IllegalArgumentException("MonedaISO debe ser 0858 o 0958"))
        // Monto is the only amount that must be present. "99" fails, "100" passes, and decimals
        // such as "100.50" fail because isInRange parses whole Ints only.
        if (Monto == null || !Monto.isInRange(100, 100000000))
            return Result.failure(IllegalArgumentException("Monto debe ser un número entre 100 y 100000000"))
        // This check also skips blank strings, unlike the tip and cashback checks below, which
        // skip only null. An empty MontoPropina would therefore fail.
        if (!MontoTAP.isNullOrBlank() && !MontoTAP.isInRange(0, 100000000))
            return Result.failure(IllegalArgumentException("MontoTAP debe ser un número entre 0 y 100000000"))
        if (montoPropina != null && !montoPropina.isInRange(0, 10000000))
            return Result.failure(IllegalArgumentException("MontoPropina debe ser un número entre 0 y 10000000"))
        if (montoCashback != null && !montoCashback.isInRange(0, 10000000))
            return Result.failure(IllegalArgumentException("MontoCashback debe ser un número entre 0 y 10000000"))
        if (facturaMonto != null && !facturaMonto.isInRange(0, 100000000))
            return Result.failure(IllegalArgumentException("FacturaMonto debe ser un número entre 0 y 100000000"))
        if (facturaMontoGravado != null && !facturaMontoGravado.isInRange(0, 100000000))
            return Result.failure(IllegalArgumentException("FacturaMontoGravado debe ser un número entre 0 y 100000000"))
        if (facturaMontoIVA != null && !facturaMontoIVA.isInRange(0, 100000000))
            return Result.failure(IllegalArgumentException("FacturaMontoIVA debe ser un número entre 0 y 100000000"))
        if (facturaNro != null && (facturaNro < 1 || facturaNro > 999999))
            return Result.failure(IllegalArgumentException("FacturaNro debe ser un número entre 1 y 999999"))
        if (tarjetaId != null && (tarjetaId < 1 || tarjetaId > 99))
            return Result.failure(IllegalArgumentException("TarjetaId debe ser un número entre 1 y 99"))
        if (emisorId != null && (emisorId < 1 || emisorId > 9999))
            return Result.failure(IllegalArgumentException("EmisorId debe ser un número entre 1 y 9999"))
        if (adqId != null && (adqId < 1 || adqId > 99))
            return Result.failure(IllegalArgumentException("AdqId debe ser un número entre 1 y 99"))
        if (nroVale != null && nroVale.length > 8)
            return Result.failure(IllegalArgumentException("NroVale debe ser un string de maximo 8"))
        if (tarjetaTipo != null && tarjetaTipo != "CRE" && tarjetaTipo != "DEB")
            return Result.failure(IllegalArgumentException("TarjetaTipo debe ser CRE o DEB"))
        if (ticketOriginal != null && (ticketOriginal < 1 || ticketOriginal > 999999))
            return Result.failure(IllegalArgumentException("TicketOriginal debe ser un número entre 1 y 999999"))
        // The extended and configuration sub-objects are checked only when present, and within
        // them only their non-null fields.
        extendida?.let { ext ->
            ext.cuotas?.let {
                if (it < 0 || it > 99)
                    return Result.failure(IllegalArgumentException("Cuotas debe ser un número entre 0 y 99"))
            }
            ext.decretoLeyId?.let {
                if (it < 1 || it > 9)
                    return Result.failure(IllegalArgumentException("DecretoLeyId debe ser un número entre 1 y 9"))
            }
            ext.planVentaId?.let {
                if (it < 0 || it > 9999)
                    return Result.failure(IllegalArgumentException("PlanVentaId debe ser un número entre 0 y 9999"))
            }
            ext.tarjetaDocIdentidad?.let {
                if (it.length > 8)
                    return Result.failure(IllegalArgumentException("TarjetaDocIdentidad debe ser un string de maximo 8"))
            }
            ext.tipoCuentaId?.let {
                if (it < 0 || it > 9)
                    return Result.failure(IllegalArgumentException("TipoCuentaId debe ser un número entre 0 y 9"))
            }
        }
        // ImpresionTipo is limited to 0 or 9 here; shouldPrint only tells 0 apart from other
        // values.
        configuracion?.let { conf ->
            conf.impresionTipo?.let {
                if (it != 0 && it != 9)
                    return Result.failure(IllegalArgumentException("ImpresionTipo debe ser 0 o 9"))
            }
            conf.impresionModo?.let {
                if (it != 0 && it != 9)
                    return Result.failure(IllegalArgumentException("ImpresionModo debe ser 0 o 9"))
            }
        }
        return Result.success(Unit)
    }

    fun encode(): String {
        // Uses the default Json settings: nulls are written out, but CargarDatosTarjetaCallback is
        // left out while it keeps its default.
        return Json.encodeToString(this)
    }

    companion object {
        /**
         * Unknown keys are skipped, but kotlinx.serialization still requires every constructor
         * property without a default, nullable ones included. A JSON object lacking MontoTAP, for
         * example, fails to decode.
         */
        private val decoder = Json { ignoreUnknownKeys = true }

        /**
         * Builds a placeholder with empty codes and no Monto, so it fails validate until EmpCod,
         * TermCod and Monto are filled in. All seven Comportamiento arguments are passed as true.
         */
        fun default(): ProcessTransactionRequest {
            return ProcessTransactionRequest(
                EmpCod = "", TermCod = "", MultiEmp = 0, Operacion = "VTA", MonedaISO = null, Monto = null,
                MontoTAP = null, MontoTAPOculto = false, montoPropina = null, montoCashback = null,
                facturaConsumidorFinal = null, facturaMonto = null, facturaMontoGravado = null,
                facturaMontoIVA = null, facturaNro = null, tarjetaAlimentacion = null, tarjetaId = null,
                emisorId = null, adqId = null, nroVale = null, tarjetaTipo = null, ticketOriginal = null,
                comportamiento = Comportamiento(true, true, true, true, true, true, true),
                extendida = null, configuracion = null, urlRetorno = ""
            )
        }

        /**
         * Throws a SerializationException on malformed JSON or a missing required key rather than
         * returning a Result, and it does not run validate.
         */
        fun decode(data: String): ProcessTransactionRequest {
            return decoder.decodeFromString(data)
        }
    }
}

/**
 * Parses with toIntOrNull, so surrounding spaces, decimals and numbers beyond the Int range all
 * give false rather than throwing. For example, " 100".isInRange(100, 200) is false.
 */
fun String.isInRange(min: Int, max: Int): Boolean {
    return this.toIntOrNull()?.let { it in min..max } ?: false
}
