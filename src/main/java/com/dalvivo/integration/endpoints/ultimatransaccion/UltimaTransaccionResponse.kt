/*
 * Models the reply to a last-transaction request and converts it to and from JSON; Transaccion is
 * nullable, so a reply may carry no transaction.
 */
package com.dalvivo.integration.endpoints.ultimatransaccion

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class UltimaTransaccionResponse(
    val Aprobada: Boolean,
    val CodRespuesta: String,
    val MsgRespuesta: String,
    val Transaccion: ShortTransaction?
) {
    fun encode(): String {
        return Json.encodeToString(this)
    }

    companion object {
        /**
         * Unknown keys are skipped, so extra fields in a reply don't make decoding fail.
         */
        private val decoder: Json = Json { ignoreUnknownKeys = true }

        /**
         * Decodes a [UltimaTransaccionResponse] from a [String]
         */
        fun decode(data: String): UltimaTransaccionResponse = decoder.decodeFromString(data)
    }
}
