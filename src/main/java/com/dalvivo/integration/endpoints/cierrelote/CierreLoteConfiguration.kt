/*
 * Serializable pair of integer print settings, carried as CierreLoteRequest's Configuracion field.
 */
package com.dalvivo.integration.endpoints.cierrelote

import kotlinx.serialization.Serializable

@Serializable
data class CierreLoteConfiguration(
    val ImpresionTipo: Int,
    val ImpresionModo: Int
)
