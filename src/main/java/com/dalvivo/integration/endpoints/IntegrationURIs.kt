/*
 * Collects fixed custom-scheme URI strings, one per integration operation, all sharing the
 * transactv4/v1 path prefix; as const val, each is inlined at compile time wherever referenced.
 */
package com.dalvivo.integration.endpoints

object IntegrationURIs {
    const val PROCESS_TRANSACTION = "getnet://transactv4/v1/procesartransaccion"
    const val PROCESS_TRANSACTION_PREVIOUS_READ = "getnet://transactv4/v1/procesartransaccionlecturaprevia"
    const val PRINT_TICKET = "getnet://transactv4/v1/impresionticket"
    const val STANDALONE = "getnet://transactv4/v1/standalone"
    const val REIMPRESION = "getnet://transactv4/v1/reimpresion"
    const val CIERRE_LOTE = "getnet://transactv4/v1/cierrelote"
    const val ULTIMA_TRANSACCION = "getnet://transactv4/v1/ultimatransaccion"
}
