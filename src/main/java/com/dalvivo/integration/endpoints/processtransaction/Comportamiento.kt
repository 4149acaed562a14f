package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property's SerialName matches its own name, so the JSON keys stay fixed even if a property
 * is renamed.
 */
@Serializable
data class Comportamiento(
    @SerialName("ModificarCuotas")
    val ModificarCuotas: Boolean? = null,
    @SerialName("ModificarDecretoLey")
    val ModificarDecretoLey: Boolean? = null,
    @SerialName("ModificarFactura")
    val ModificarFactura: Boolean? = null,
    @SerialName("ModificarMoneda")
    val ModificarMoneda: Boolean? = null,
    @SerialName("ModificarMontos")
    val ModificarMontos: Boolean? = null,
    @SerialName("ModificarPlan")
    val ModificarPlan: Boolean? = null,
    @SerialName("ModificarTipoCuenta")
    val ModificarTipoCuenta: Boolean? = null
) {
    companion object {
        /**
         * Every flag is null, so with default property values this equals Comportamiento(). Null
         * means the flag is unset, not false.
         */
        fun default(): Comportamiento = Comportamiento(null, null, null, null, null, null, null)
    }
}
