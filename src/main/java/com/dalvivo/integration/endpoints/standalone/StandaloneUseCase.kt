/*
 * Sends a standalone request through a deep link to the STANDALONE URI: the request is
 * JSON-encoded, passed to DeepLinkUseCase, and the returned string is decoded into a
 * StandaloneResponse.
 */
package com.dalvivo.integration.endpoints.standalone

import androidx.activity.ComponentActivity
import com.dalvivo.integration.endpoints.IntegrationURIs
import com.dalvivo.integration.utils.DeepLinkUseCase

class StandaloneUseCase(
    activity: ComponentActivity,
) {

    /**
     * Each use case owns one DeepLinkUseCase, bound to the activity passed at construction.
     */
    private val deepLinkUseCase = DeepLinkUseCase(activity)

    suspend fun execute(
        standaloneRequest: StandaloneRequest,
    ) : Result<StandaloneResponse> {
        val request = standaloneRequest.encode()
        val result = deepLinkUseCase.execute(
            IntegrationURIs.STANDALONE,
            request
        )
        if (result.isFailure) {
            // The !! holds because a failed Result always carries an exception, which is passed on
            // unchanged.
            return Result.failure(result.exceptionOrNull()!!)
        } else {
            // A decode error is returned as a failed Result.
            return runCatching { StandaloneResponse.decode(result.getOrThrow()) }
        }
    }
}
