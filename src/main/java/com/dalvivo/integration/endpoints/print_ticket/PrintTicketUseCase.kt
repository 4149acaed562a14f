/*
 * Encodes a print-ticket request, passes it to a deep-link helper under the PRINT_TICKET URI and
 * decodes the reply, reporting failures through Result.
 */
package com.dalvivo.integration.endpoints.print_ticket

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.utils.DeepLinkUseCase

class PrintTicketUseCase(
    activity: ComponentActivity
) {
    private val deepLinkUseCase: DeepLinkUseCase = DeepLinkUseCase(activity)

    suspend fun execute(data: PrintTicketRequest): Result<PrintTicketResponse> {
        val encodedInput = data.encode()
        val result = deepLinkUseCase.execute(IntegrationURIs.PRINT_TICKET, encodedInput)
        // A failed call returns its own error unchanged, so getOrThrow below only runs on success.
        result.onFailure { error ->
            return Result.failure(error)
        }
        // A reply that fails decoding becomes a failed Result.
        return runCatching { PrintTicketResponse.decode(result.getOrThrow()) }
    }
}
