/*
 * Represents a JSON request with an operation code, an optional tap amount and two callback
 * strings, serialized with kotlinx.serialization. decode reads incoming JSON. Callers should run
 * validate before operation, because validate reports a bad Operacion as a failed Result while
 * operation throws.
 */
package com.dalvivo.integration.endpoints.processtransactionpreviousread

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class ProcessTransactionPreviousReadRequest(
    val EmpCod: String,
    val TermCod: String,
    val MultiEmp: Int,
    val Operacion: String,
    val MonedaISO: String?,
    val MontoTAP: String?,
    val MontoTAPOculto: Boolean,
    val CargarDatosTarjetaCallback: String,
    val ConfirmarTransaccionCallback: String
) {

    fun encode(): String {
        return Json.encodeToString(this)
    }

    fun operation(): String {
        return when (Operacion) {
            "VTA" -> {
                "VENTA"
            }
            "DEV" -> {
                "DEVOLUCION"
            }
            else -> {
                throw IllegalArgumentException("Invalid operation")
            }
        }
    }

    /**
     * Checks run in order, so a bad Operacion is reported even if MontoTAP is also bad. A null,
     * non-numeric or Int-overflowing MontoTAP such as "99999999999" gets the null message, while
     * "0" or "-5" gets the must-be-positive message.
     */
    fun validate(): Result<Unit> {
        // Check Operacion
        if (Operacion != "VTA" && Operacion != "DEV") {
            return Result.failure(IllegalArgumentException("Operacion invalida: $Operacion"))
        }

        // Check MontoTAP
        if (MontoTAP?.toIntOrNull() == null) {
            return Result.failure(IllegalArgumentException("MontoTAP no puede ser nulo"))
        } else if (MontoTAP.toInt() <= 0) {
            return Result.failure(IllegalArgumentException("MontoTAP debe ser mayor a 0"))
        }

        return Result.success(Unit)
    }

    companion object {

        /**
         * Because MontoTAP is null, validate() fails on this instance.
         */
        fun default(): ProcessTransactionPreviousReadRequest {
            return ProcessTransactionPreviousReadRequest(
                EmpCod = "",
                TermCod = "",
                MultiEmp = 0,
                Operacion = "VTA",
                MonedaISO = null,
                MontoTAP = null,
                MontoTAPOculto = false,
                CargarDatosTarjetaCallback = "",
                ConfirmarTransaccionCallback = ""
            )
        }

        fun decode(data: String): ProcessTransactionPreviousReadRequest {
            return json.decodeFromString(data)
        }

        /**
         * Only decoding uses this setting, so payloads with extra fields still parse.
         */
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
