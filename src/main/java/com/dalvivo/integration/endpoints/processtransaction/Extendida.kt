package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.Serializable

/**
 * Every field is nullable but has no default, so decoding expects each key to be present, even
 * when its value is null.
 */
@Serializable
data class Extendida(
    val Cuotas: Int?, // Número de cuotas.
    val DecretoLeyId: Int?, // Decreto Ley.
    val PlanId: Int?, // Identificación del plan.
    val PlanVentaId: Int?, // Identificación del plan de venta.
    val TarjetaDocIdentidad: String?, // Número de documento de identidad.
    val TipoCuentaId: Int? // Tipo de cuenta.
) {
    /**
     * The constructor has no defaults, so this is the shortcut for an all-null instance.
     */
    companion object {
        // Método default_ para crear una instancia con null en todos los campos
        fun default_() = Extendida(
            Cuotas = null,
            DecretoLeyId = null,
            PlanId = null,
            PlanVentaId = null,
            TarjetaDocIdentidad = null,
            TipoCuentaId = null
        )
    }
}
