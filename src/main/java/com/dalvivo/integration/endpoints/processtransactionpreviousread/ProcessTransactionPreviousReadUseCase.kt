package com.dalvivo.integration.endpoints.processtransactionpreviousread

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.endpoints.processtransaction.ProcessTransactionResponse
import com.dalvivo.integration.utils.DeepLinkUseCase

class ProcessTransactionPreviousReadUseCase(activity: ComponentActivity) {

    private val deepLinkUseCase = DeepLinkUseCase(activity)

    /**
     * Failures from the deep link pass through unchanged; decoding runs only on a successful
     * reply, and a decode exception becomes a failed Result.
     */
    suspend fun execute(request: ProcessTransactionPreviousReadRequest): Result<ProcessTransactionResponse> {
        return deepLinkUseCase.execute(
            deepLink = IntegrationURIs.PROCESS_TRANSACTION_PREVIOUS_READ,
            dataToSend = request.encode()
        ).mapCatching { ProcessTransactionResponse.decode(it) }
    }
}
