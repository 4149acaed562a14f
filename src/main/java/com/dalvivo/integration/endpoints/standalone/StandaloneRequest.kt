/*
 * Converts the two-code request to JSON and back, and offers a fixed default instance; decoding
 * skips unknown keys, while encoding uses the default Json settings.
 */
package com.dalvivo.integration.endpoints.standalone

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StandaloneRequest(
    val EmpCod: String,
    val TermCod: String,
) {
    fun encode(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Builds a new instance with hard-coded codes on each call.
         */
        fun default(): StandaloneRequest = StandaloneRequest(
            "GLIC01",
            "T00002"
        )

        fun decode(data: String): StandaloneRequest {
            return decoder.decodeFromString(serializer(), data)
        }

        private val decoder = Json {
            ignoreUnknownKeys = true
        }

    }
}
