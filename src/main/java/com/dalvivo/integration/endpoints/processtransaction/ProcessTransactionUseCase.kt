package com.dalvivo.integration.endpoints.processtransaction

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.utils.DeepLinkUseCase

/**
 * Holds a DeepLinkUseCase bound to the given activity for the object's whole lifetime.
 */
class ProcessTransactionUseCase(
    activity: ComponentActivity
) {
    private val deepLinkUseCase = DeepLinkUseCase(activity)

    suspend fun execute(
        processTransactionRequest: ProcessTransactionRequest
    ): Result<ProcessTransactionResponse> {
        val data = processTransactionRequest.encode()
        // The fold returns from execute in both branches, so a deep-link failure is passed through
        // unchanged instead of being decoded, and a reply that fails decoding becomes a failure.
        deepLinkUseCase.execute(
            IntegrationURIs.PROCESS_TRANSACTION,
            data
        ).fold(
            onSuccess = {
                return runCatching { ProcessTransactionResponse.decode(it) }
            },
            onFailure = {
                return Result.failure(it)
            }
        )
    }
}
