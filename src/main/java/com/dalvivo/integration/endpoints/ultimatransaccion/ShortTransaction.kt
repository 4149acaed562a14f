/*
 * Carries one transaction summary as six required fields that kotlinx.serialization encodes and
 * decodes by property name.
 */
package com.dalvivo.integration.endpoints.ultimatransaccion

import kotlinx.serialization.Serializable

@Serializable
data class ShortTransaction(
    val TransaccionId: Long,
    val Aprobada: Boolean,
    val NroAutorizacion: String,
    val Operacion: String,
    val Monto: Double,
    val Voucher: String,
)
