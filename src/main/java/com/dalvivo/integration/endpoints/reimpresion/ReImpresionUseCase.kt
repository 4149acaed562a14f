package com.dalvivo.integration.endpoints.reimpresion

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.utils.DeepLinkUseCase

class ReImpresionUseCase(activity: ComponentActivity)
{
    private val RE_IMPRESION_ENDPOINT = IntegrationURIs.REIMPRESION

    private val deepLinkUseCase = DeepLinkUseCase(activity)

    suspend fun execute(reImpresionRequest: ReImpresionRequest) : Result<ReImpresionResponse>
    {
        val message = reImpresionRequest.encode()

        // A failed call stays a failure; an exception thrown while decoding becomes a failed Result.
        return deepLinkUseCase.execute(RE_IMPRESION_ENDPOINT, message)
            .mapCatching {
                ReImpresionResponse.decode(it)
            }
    }
}
