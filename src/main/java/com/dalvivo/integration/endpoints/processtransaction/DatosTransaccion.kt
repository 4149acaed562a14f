/*
 * Holds one transaction's operation, installments, currency, amounts, decree data and card
 * attributes as an immutable record that kotlinx.serialization encodes and decodes, with a nested
 * extended block.
 */
package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys exactly as written, and since no property has a
 * default, decoding fails when any field is missing.
 */
@Serializable
data class DatosTransaccion(
    val Operacion: String,
    val Cuotas: Int,
    val MonedaISO: String,
    val Monto: Int,
    val MontoCashBack: Int,
    val MontoPropina: Int,
    val DecretoLey: String,
    val DecretoLeyMonto: Int,
    val DecretoLeyNro: Int,
    val DecretoLeyAplicado: Boolean,
    val TarjetaNro: String,
    val TarjetaIIN: String,
    val EmisorId: Int,
    val TarjetaLargo: Int,
    val TarjetaUlt4: String,
    val TarjetaPrestaciones: Boolean,
    val TarjetaAlimentacion: Boolean,
    val TarjetaPrepaga: Boolean,
    val TarjetaExtranjera: Boolean,
    val Extendida: ExtendidaForResponse
)
