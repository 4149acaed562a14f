/*
 * Holds the approval flag, response code and message for a print-ticket request, with encode and
 * decode to and from JSON.
 */
package com.dalvivo.integration.endpoints.print_ticket

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class PrintTicketResponse(
    val Aprobada: Boolean,
    val CodRespuesta: String,
    val MsgRespuesta: String
) {
    fun encode(): String {
        return Json.encodeToString(this)
    }

    companion object {
        /**
         * Unknown keys are skipped, but a missing field still fails because none has a default.
         */
        private val decoder = Json { ignoreUnknownKeys = true }

        fun decode(data: String): PrintTicketResponse {
            return decoder.decodeFromString(data)
        }
    }
}
