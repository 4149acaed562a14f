/*
 * Sends an encoded last-transaction request through DeepLinkUseCase and turns the returned text
 * into a response, wrapped in a Result.
 */
package com.dalvivo.integration.endpoints.ultimatransaccion

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.utils.DeepLinkUseCase

class UltimaTransaccionUseCase(
    activity: ComponentActivity
) {
    /**
     * Created once from the activity passed to the constructor and reused for every call to
     * execute.
     */
    private val deepLinkUseCase: DeepLinkUseCase = DeepLinkUseCase(activity)

    /**
     * Suspends until the deep-link call returns; the request goes out as the string from its
     * encode().
     */
    suspend fun execute(
        ultimaTransaccionRequest: UltimaTransaccionRequest
    ): Result<UltimaTransaccionResponse> {
        // Deep-link failures pass through unchanged; a reply that fails decoding becomes a failed
        // Result.
        return deepLinkUseCase.execute(
            IntegrationURIs.ULTIMA_TRANSACCION,
            ultimaTransaccionRequest.encode()
        ).mapCatching { data -> UltimaTransaccionResponse.decode(data) }
    }
}
