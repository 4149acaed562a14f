/*
 * Holds one flat record of transaction response data, to be decoded from or encoded to a
 * serialized form by kotlinx.serialization.
 */
package com.dalvivo.integration.endpoints.processtransaction

import kotlinx.serialization.Serializable

/**
 * Each property name is used, with its capitalisation, as its serialized key. No property is
 * nullable or has a default, so decoding fails on any missing key or null value. Amounts are whole
 * Int values.
 */
@Serializable
data class ExtendidaForResponse(
    val EmpresaNombre: String,
    val EmpresaRUT: String,
    val SucursalNombre: String,
    val SucursalDireccion: String,
    val DecretoLeyId: Int,
    val DecretoLeyNom: String,
    val DecretoLeyAdqId: Int,
    val DecretoLeyVoucher: String,
    val EmisorNombre: String,
    val EmvAppId: String,
    val EmvAppName: String,
    val FacturaMonto: Int,
    val FacturaMontoGravadoTrn: Int,
    val FacturaMontoGravado: Int,
    val FacturaMontoIVA: Int,
    val FacturaMontoIVATrn: Int,
    val FacturaNro: String,
    val FirmarVoucher: Boolean,
    val MerchantId: String,
    val TerminalID: String,
    val ProcesadorId: String,
    val ProcesadorNombre: String,
    val PlanVenta: String,
    val PlanVentaId: Int,
    val PlanNombre: String,
    val PlanNroPlan: Int,
    val PlanNroTipoPlan: Int,
    val TarjetaDocIdentidad: String,
    val TarjetaMedio: String,
    val TarjetaNombre: String,
    val TarjetaTitular: String,
    val TextoAdicional: String,
    val TipoCuentaId: Int,
    val TipoCuentaNombre: String,
    val Cuenta: String,
    val TransaccionFechaHora: String,
    val TarjetaExpiracion: String,
)
