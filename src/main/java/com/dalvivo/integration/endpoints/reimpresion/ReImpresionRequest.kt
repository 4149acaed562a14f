/*
 * Turns a reprint request's two codes into JSON and back, and default supplies a request with
 * fixed codes.
 */
package com.dalvivo.integration.endpoints.reimpresion

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ReImpresionRequest(val EmpCod: String, val TermCod: String)
{
    fun encode(): String {
        return Json.encodeToString(ReImpresionRequest.serializer(), this)
    }
    companion object
    {
        // Extra keys are skipped, but a missing EmpCod or TermCod still makes decoding throw.
        private val decoder = Json { ignoreUnknownKeys = true }
        fun decode(data: String) : ReImpresionRequest
        {
            return decoder.decodeFromString(ReImpresionRequest.serializer(), data)
        }

        fun default() : ReImpresionRequest
        {
            return ReImpresionRequest("GLIC01", "T00002")
        }
    }
}
