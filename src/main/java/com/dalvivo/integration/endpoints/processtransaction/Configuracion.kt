package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so an instance can be built or decoded with neither field present.
 */
@Serializable
data class Configuracion(
    @SerialName("ImpresionTipo") val impresionTipo: Int? = null, // Tipo de impresión del comprobante en la terminal.
    @SerialName("ImpresionModo") val impresionModo: Int? = null  // Modo de impresión de la transacción en la terminal.
)
