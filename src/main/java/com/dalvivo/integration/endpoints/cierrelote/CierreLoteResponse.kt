/*
 * Holds a reply's approval flag, response code, message and optional voucher lines, and turns them
 * to and from JSON text.
 */
package com.dalvivo.integration.endpoints.cierrelote

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class CierreLoteResponse(
    val Aprobada: Boolean,
    val CodRespuesta: String,
    val MsgRespuesta: String,
    val Voucher: List<String>?,
) {
    companion object {
        /**
         * Extra keys in incoming text are skipped instead of failing.
         */
        private val decoder = Json { ignoreUnknownKeys = true }

        /**
         * Voucher may be null but has no default, so a missing Voucher key still fails decoding.
         */
        fun decode(data: String): CierreLoteResponse = decoder.decodeFromString<CierreLoteResponse>(data)
    }

    /**
     * Uses the default Json, not the lenient decoder.
     */
    fun encode(): String = Json.encodeToString(this)
}
