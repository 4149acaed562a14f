/*
 * Holds one card record as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.dalvivo.integration.endpoints.processtransactionpreviousread

import kotlinx.serialization.Serializable

/**
 * Each property name is its serial key, so renaming one changes the format; no field has a
 * default, so decoding fails if any is missing.
 */
@Serializable
data class DatosTarjeta(
    val EmisorId: Int,
    val TarjetaId: Int,
    val TarjetaTipo: String,
    val TarjetaIIN: String,
    val TarjetaLargo: Int,
    val TarjetaUlt4: String,
    val TarjetaPrestaciones: Boolean,
    val TarjetaAlimentacion: Boolean,
    val TarjetaPrepaga: Boolean,
    val TarjetaNro: String,
    val TarjetaIngPIN: Boolean,
    val TarjetaAfinidad: String,
    val TarjetaMedio: String
)
