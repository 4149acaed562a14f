/*
 * Declares a serializable set of optional Boolean flags, one per Modificar key, whose null
 * defaults let each flag be left unset.
 */
package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property's SerialName is its JSON key, so the keys stay fixed under the camelCase property
 * names.
 */
@Serializable
data class Comportamiento(
    @SerialName("ModificarCuotas")
    val modificarCuotas: Boolean? = null,
    @SerialName("ModificarDecretoLey")
    val modificarDecretoLey: Boolean? = null,
    @SerialName("ModificarFactura")
    val modificarFactura: Boolean? = null,
    @SerialName("ModificarMoneda")
    val modificarMoneda: Boolean? = null,
    @SerialName("ModificarMontos")
    val modificarMontos: Boolean? = null,
    @SerialName("ModificarPlan")
    val modificarPlan: Boolean? = null,
    @SerialName("ModificarTipoCuenta")
    val modificarTipoCuenta: Boolean? = null
) {
    companion object {
        /**
         * Passes null for all seven flags, which gives the same value as the no-argument
         * constructor since every parameter defaults to null.
         */
        fun default(): Comportamiento = Comportamiento(null, null, null, null, null, null, null)
    }
}
