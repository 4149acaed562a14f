/*
 * Encodes a request, sends it to DeepLinkUseCase with the CIERRE_LOTE URI, and parses the returned
 * text into a response inside a Result.
 */
package com.dalvivo.integration.endpoints.cierrelote

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.utils.DeepLinkUseCase

class CierreLoteUseCase(activity: ComponentActivity) {
    private val deepLinkUseCase = DeepLinkUseCase(activity)

    /**
     * A failure from the link call is returned unchanged, so callers get one Result for both
     * transport and parsing errors.
     */
    suspend fun execute(cierreLoteRequest: CierreLoteRequest): Result<CierreLoteResponse> {
        val data = cierreLoteRequest.encode()

        // A decode error inside onSuccess becomes a failed Result.
        return deepLinkUseCase.execute(IntegrationURIs.CIERRE_LOTE, data)
            .fold(
                onSuccess = {
                    runCatching { CierreLoteResponse.decode(it) }
                },
                onFailure = {
                    Result.failure(it)
                },
            )
    }
}
