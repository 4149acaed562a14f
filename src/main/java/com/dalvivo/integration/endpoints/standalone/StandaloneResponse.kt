/*
 * Holds the single message field of the standalone reply and converts it to and from JSON; decode
 * ignores undeclared keys, so extra reply fields don't break parsing.
 */
package com.dalvivo.integration.endpoints.standalone

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StandaloneResponse(
    val MsgRespuesta: String
) {
    fun encode(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object {

        fun decode(data: String): StandaloneResponse {
            return decoder.decodeFromString(serializer(), data)
        }

        private val decoder = Json {
            ignoreUnknownKeys = true
        }

    }
}
