/*
 * Maps a reprint reply, made of an approval flag, a response code and a message, to and from JSON.
 */
package com.dalvivo.integration.endpoints.reimpresion

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ReImpresionResponse(
    val Aprobada: Boolean,
    val CodRespuesta: String,
    val MsgRespuesta: String
    )
{
    fun encode(): String {
        return Json.encodeToString(ReImpresionResponse.serializer(), this)
    }
    companion object
    {
        // Decoding skips unknown keys, but a missing field still throws, and ReImpresionUseCase
        // turns that into a failed Result.
        private val decoder = Json { ignoreUnknownKeys = true }
        fun decode(data: String) : ReImpresionResponse
        {
            return decoder.decodeFromString(ReImpresionResponse.serializer(), data)
        }
    }
}
