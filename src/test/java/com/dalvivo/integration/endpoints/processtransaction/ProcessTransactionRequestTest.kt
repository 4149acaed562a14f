/*
 * Checks ProcessTransactionRequest against one valid sale: field validation, the stricter check
 * for a first transaction, the mapping from operation code to operation, the print decision, and
 * the JSON round trip. validate() and validateInitialProcessTransaction() return Results whose
 * failure message starts with the field or rule that broke. Each broken case changes a single
 * field of the valid request, so the rule that is reported is the one that was changed.
 */
package com.dalvivo.integration.endpoints.processtransaction

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProcessTransactionRequestTest {
    /**
     * Baseline request that passes every rule. Cases copy it and change one field.
     */
    private val valid = ProcessTransactionRequest.default().copy(EmpCod = "GLIC01", TermCod = "T00002", Monto = "1000")
    /**
     * Default Extendida, copied with one broken field for the nested rules.
     */
    private val ext = Extendida.default()

    /**
     * Gives null when validation succeeds, so the !! at the call site fails the test on an
     * accepted request.
     */
    private fun error(request: ProcessTransactionRequest) = request.validate().exceptionOrNull()?.message

    @Test
    fun validateNamesTheFirstBrokenRule() {
        // Each entry sits just past a bound that the next test accepts: Monto "99" fails while
        // "100000000" passes, and nroVale with 9 digits fails while 8 digits pass. The keys are
        // requests, so every entry must be a distinct request, or the map keeps only one of the
        // equal ones.
        val broken = mapOf(
            valid.copy(EmpCod = "glic01") to "EmpCod", valid.copy(TermCod = "T0002") to "TermCod",
            valid.copy(Operacion = "SALE") to "Operación inválida", valid.copy(MonedaISO = "0978") to "MonedaISO",
            valid.copy(Monto = null) to "Monto debe", valid.copy(Monto = "99") to "Monto debe",
            valid.copy(MontoTAP = "-1") to "MontoTAP", valid.copy(montoPropina = "10000001") to "MontoPropina",
            valid.copy(montoCashback = "x") to "MontoCashback", valid.copy(facturaMonto = "-5") to "FacturaMonto debe",
            valid.copy(facturaMontoGravado = "100000001") to "FacturaMontoGravado", valid.copy(facturaMontoIVA = "") to "FacturaMontoIVA",
            valid.copy(facturaNro = 0) to "FacturaNro", valid.copy(tarjetaId = 100) to "TarjetaId",
            valid.copy(emisorId = 0) to "EmisorId", valid.copy(adqId = 100) to "AdqId",
            valid.copy(nroVale = "123456789") to "NroVale", valid.copy(tarjetaTipo = "PRE") to "TarjetaTipo",
            valid.copy(ticketOriginal = 1000000) to "TicketOriginal",
            valid.copy(extendida = ext.copy(cuotas = 100)) to "Cuotas", valid.copy(extendida = ext.copy(decretoLeyId = 0)) to "DecretoLeyId",
            valid.copy(extendida = ext.copy(planVentaId = 10000)) to "PlanVentaId",
            valid.copy(extendida = ext.copy(tarjetaDocIdentidad = "123456789")) to "TarjetaDocIdentidad",
            valid.copy(extendida = ext.copy(tipoCuentaId = 10)) to "TipoCuentaId",
            valid.copy(configuracion = Configuracion(1, 0)) to "ImpresionTipo", valid.copy(configuracion = Configuracion(0, 5)) to "ImpresionModo",
        )
        // startsWith allows extra text after the field name. The actual message goes into the
        // failure text.
        broken.forEach { (request, field) -> assertTrue("$field: ${error(request)}", error(request)!!.startsWith(field)) }
    }

    @Test
    fun validateAcceptsEveryFieldAtItsBounds() {
        // Every field is set to an accepted bound, such as facturaNro 999999, tarjetaId 1,
        // emisorId 9999 and adqId 99. MontoTAP "" is accepted as empty.
        val full = valid.copy(MonedaISO = "0840", Monto = "100000000", MontoTAP = "", montoPropina = "0", montoCashback = "10000000",
            facturaMonto = "100000000", facturaMontoGravado = "0", facturaMontoIVA = "0", facturaNro = 999999, tarjetaId = 1,
            emisorId = 9999, adqId = 99, nroVale = "12345678", tarjetaTipo = "DEB", ticketOriginal = 1,
            extendida = Extendida(99, 9, null, 0, "12345678", 9), configuracion = Configuracion(9, 9))
        assertTrue(full.validate().isSuccess)
        // Passes as well because MontoTAP is empty, which the first-transaction check requires.
        assertTrue(full.validateInitialProcessTransaction().isSuccess)
    }

    @Test
    fun initialTransactionWantsNoMontoTapAndChecksTheRulesFirst() {
        // Any MontoTAP value on a first transaction is refused with this exact message.
        assertEquals("MontoTAP debe ser vacío", valid.copy(MontoTAP = "500").validateInitialProcessTransaction().exceptionOrNull()!!.message)
        // With both EmpCod and MontoTAP broken, EmpCod is reported, so the general rules run
        // before the MontoTAP check.
        assertTrue(valid.copy(EmpCod = "", MontoTAP = "500").validateInitialProcessTransaction().exceptionOrNull()!!.message!!.startsWith("EmpCod"))
    }

    @Test
    fun operationAndShouldPrint() {
        // operation() maps VTA and SALE to VENTA, and DEV and REFUND to DEVOLUCION, even though
        // validate() above refuses Operacion "SALE".
        assertEquals(listOf("VENTA", "VENTA", "DEVOLUCION", "DEVOLUCION"), listOf("VTA", "SALE", "DEV", "REFUND").map { valid.copy(Operacion = it).operation() })
        // Any other code, such as ANU, throws IllegalArgumentException instead of returning a
        // failed Result.
        assertTrue(runCatching { valid.copy(Operacion = "ANU").operation() }.exceptionOrNull() is IllegalArgumentException)
        // A null configuration prints. Otherwise ImpresionTipo decides: 0 prints and 9 does not,
        // whatever ImpresionModo is.
        assertEquals(listOf(true, true, false), listOf(null, Configuracion(0, 9), Configuracion(9, 0)).map { valid.copy(configuracion = it).shouldPrint() })
    }

    @Test
    fun renamedPropertiesKeepTheirJsonKeys() {
        // The lower-case Kotlin properties must still encode under their capitalised JSON keys,
        // and urlRetorno encodes as ConfirmarTransaccionCallback.
        val request = valid.copy(montoPropina = "10", comportamiento = Comportamiento(modificarCuotas = false),
            extendida = ext.copy(cuotas = 3), configuracion = Configuracion(9, 0), urlRetorno = "pgapp://x")
        val json = request.encode()
        listOf("\"MontoPropina\":\"10\"", "\"ModificarCuotas\":false", "\"Cuotas\":3", "\"ImpresionTipo\":9", "\"ConfirmarTransaccionCallback\":\"pgapp://x\"")
            .forEach { assertTrue(it, json.contains(it)) }
        // Decoding the encoded text must give back an equal request, so the renamed keys also
        // decode.
        assertEquals(request, ProcessTransactionRequest.decode(json))
    }
}
