/*
 * Holds a transaction result as a serializable record whose fields are all nullable, and moves it
 * to and from JSON through the default Json, with default() giving an all-null instance to start
 * from.
 */
package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class ProcessTransactionResponse(
    val Aprobada: Boolean?,
    val CodRespuesta: String?,
    val Lote: Int?,
    val MsgRespuesta: String?,
    val NroAutorizacion: String?,
    val Ticket: Int?,
    val TarjetaId: Int?,
    val TarjetaCod: String?,
    val TarjetaTipo: String?,
    val EsOffline: Boolean?,
    @SerialName("TransactionId") val transactionId: Long?,
    val Voucher: String?,
    val DatosTransaccion: DatosTransaccion?
) {

    /**
     * Uses the default Json, so the keys go out as declared or as their SerialName, capitalised.
     */
    fun encode(): String = Json.encodeToString(this)

    companion object {
        // No field has a default value and the default Json does not ignore unknown keys, so every
        // key must be present (null is allowed), and a missing key, an extra key or malformed JSON
        // makes this call throw.
        fun decode(data: String): ProcessTransactionResponse {
            return Json.decodeFromString<ProcessTransactionResponse>(data)
        }

        // Encoding this instance writes every key with a null value, because the default Json
        // writes nulls explicitly.
        fun default(): ProcessTransactionResponse {
            return ProcessTransactionResponse(
                Aprobada = null,
                CodRespuesta = null,
                Lote = null,
                MsgRespuesta = null,
                NroAutorizacion = null,
                Ticket = null,
                TarjetaId = null,
                TarjetaCod = null,
                TarjetaTipo = null,
                EsOffline = null,
                transactionId = null,
                Voucher = null,
                DatosTransaccion = null,
            )
        }
    }

}
