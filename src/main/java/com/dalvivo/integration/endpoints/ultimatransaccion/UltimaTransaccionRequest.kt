/*
 * Holds two string codes plus MultiEmp, which defaults to 0, and converts the request to and from
 * JSON text.
 */
package com.dalvivo.integration.endpoints.ultimatransaccion

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UltimaTransaccionRequest(
    val EmpCod: String,
    val TermCod: String,
    val MultiEmp: Int = 0
) {
    fun encode(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Decoding skips JSON keys the class lacks, but encode uses the default Json, so extra
         * keys are tolerated only on input.
         */
        private val decoder = Json { ignoreUnknownKeys = true }
        fun decode(data: String): UltimaTransaccionRequest {
            return decoder.decodeFromString(serializer(), data)
        }

        /**
         * Gives both codes as empty strings, with MultiEmp left at 0.
         */
        fun default(): UltimaTransaccionRequest {
            return UltimaTransaccionRequest("", "")
        }
    }
}
