package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable but has no default, so decoding expects each key to be present, even
 * when its value is null.
 */
@Serializable
data class Extendida(
    @SerialName("Cuotas") val cuotas: Int?, // Número de cuotas.
    @SerialName("DecretoLeyId") val decretoLeyId: Int?, // Decreto Ley.
    val PlanId: Int?, // Identificación del plan.
    @SerialName("PlanVentaId") val planVentaId: Int?, // Identificación del plan de venta.
    @SerialName("TarjetaDocIdentidad") val tarjetaDocIdentidad: String?, // Número de documento de identidad.
    @SerialName("TipoCuentaId") val tipoCuentaId: Int? // Tipo de cuenta.
) {
    /**
     * The constructor has no defaults, so this is the shortcut for an all-null instance.
     */
    companion object {
        // Método default para crear una instancia con null en todos los campos
        fun default() = Extendida(
            cuotas = null,
            decretoLeyId = null,
            PlanId = null,
            planVentaId = null,
            tarjetaDocIdentidad = null,
            tipoCuentaId = null
        )
    }
}
