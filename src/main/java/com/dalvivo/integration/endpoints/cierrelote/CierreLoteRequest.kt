/*
 * Models a request payload as a serializable data class and moves it to and from JSON: decode
 * reads text leniently, encode writes it back, and default builds a fixed instance.
 */
package com.dalvivo.integration.endpoints.cierrelote

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class CierreLoteRequest(
    val EmpCod: String,
    val TermCod: String,
    val MultiEmp: Int,
    val ConsultaUltimoCierre: Boolean,
    val Configuracion: CierreLoteConfiguration
) {
    companion object {
        // Lenient parser: incoming payloads may carry fields this class does not model
        private val decoder = Json { ignoreUnknownKeys = true }

        /**
         * Malformed JSON or a missing required field throws a SerializationException.
         */
        fun decode(data: String): CierreLoteRequest {
            return decoder.decodeFromString(data)
        }

        fun default(): CierreLoteRequest {
            return CierreLoteRequest(
                EmpCod = "GLIC01",
                TermCod = "T00002",
                MultiEmp = 0,
                ConsultaUltimoCierre = false,
                Configuracion = CierreLoteConfiguration(
                    ImpresionTipo = 0,
                    ImpresionModo = 0
                )
            )
        }
    }

    /**
     * The default Json instance writes keys exactly as the property names are spelled, such as
     * EmpCod, in compact form.
     */
    fun encode(): String {
        return Json.encodeToString(this)
    }
}
