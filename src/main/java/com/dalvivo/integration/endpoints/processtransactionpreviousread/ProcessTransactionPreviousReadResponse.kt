/*
 * Carries a transaction reply's approval flag, response code, message and card data, all nullable,
 * and converts it to and from JSON; encode uses default Json settings while decode uses an
 * instance that skips unknown keys.
 */
package com.dalvivo.integration.endpoints.processtransactionpreviousread

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class ProcessTransactionPreviousReadResponse(
    val Aprobada: Boolean?,
    val CodRespuesta: String?,
    val MsgRespuesta: String?,
    val DatosTarjeta: DatosTarjeta?
) {
    fun encode(): String {
        return Json.encodeToString(this)
    }

    companion object {
        fun default(): ProcessTransactionPreviousReadResponse {
            return ProcessTransactionPreviousReadResponse(
                null,
                null,
                null,
                null
            )
        }

        private val decoder = Json {
            ignoreUnknownKeys = true
        }

        /**
         * An absent key still throws, since the nullable fields have no default values.
         */
        fun decode(data: String): ProcessTransactionPreviousReadResponse {
            return decoder.decodeFromString(data)
        }
    }
}
