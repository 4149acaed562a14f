/*
 * Checks ProcessTransactionPreviousReadRequest: validate() accepts only known operation codes and
 * a positive MontoTAP, and operation() maps VTA and DEV, throwing for any other code.
 */
package com.dalvivo.integration.endpoints.processtransactionpreviousread

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProcessTransactionPreviousReadRequestTest {
    private val valid = ProcessTransactionPreviousReadRequest.default().copy(MontoTAP = "100")

    @Test
    fun validateChecksOperationAndMontoTap() {
        assertTrue(valid.validate().isSuccess)
        // "1,5" does not parse as a number, so it gets the same message as a null MontoTAP. "0"
        // parses but is not above zero.
        assertEquals(
            listOf("Operacion invalida: SALE", "MontoTAP no puede ser nulo", "MontoTAP no puede ser nulo", "MontoTAP debe ser mayor a 0"),
            listOf(valid.copy(Operacion = "SALE"), valid.copy(MontoTAP = null), valid.copy(MontoTAP = "1,5"), valid.copy(MontoTAP = "0"))
                .map { it.validate().exceptionOrNull()!!.message })
    }

    @Test
    fun operationMapsTheShortCodes() {
        assertEquals(listOf("VENTA", "DEVOLUCION"), listOf("VTA", "DEV").map { valid.copy(Operacion = it).operation() })
        assertTrue(runCatching { valid.copy(Operacion = "REFUND").operation() }.exceptionOrNull() is IllegalArgumentException)
    }
}
