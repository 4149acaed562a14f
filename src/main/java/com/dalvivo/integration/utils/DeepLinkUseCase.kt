/*
 * Opens a deep link as an ACTION_VIEW intent carrying a string extra, suspends until the started
 * activity returns, and turns its reply into a Result<String>. The launcher is registered when the
 * object is built, and its callback resumes whatever continuation startActivityForResult last
 * stored. Because of that, calls to execute should not overlap: a second call would replace the
 * continuation the first one is waiting on. Each outcome, including thrown errors, comes back as a
 * failed Result, except coroutine cancellation, which is rethrown.
 */
package com.dalvivo.integration.utils

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class DeepLinkUseCase(private val activity: ComponentActivity) {

    /**
     * Registered in the constructor because androidx requires registration before the activity is
     * started. The callback reads continuation, which is always assigned before launch is called.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            continuation.resume(result)
        }

    private lateinit var continuation: Continuation<ActivityResult>

    suspend fun execute(deepLink: String, dataToSend: String): Result<String> {
        return try {
            val uri = Uri.parse(deepLink)

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                putExtra(DATA_KEY, dataToSend)
            }

            val result = startActivityForResult(intent)

            // RESULT_OK with a "data" extra gives success. RESULT_CANCELED gives the "error" extra
            // or a default message. Any other code, for example 5, gives "Deep link failed with
            // code 5".
            when (result.resultCode) {
                android.app.Activity.RESULT_OK -> {
                    val data = result.data?.getStringExtra(DATA_KEY)
                    if (data != null) {
                        Result.success(data)
                    } else {
                        // Thrown rather than returned, so the catch below wraps it as a failed
                        // Result like any other error.
                        throw Exception("No data received from the deep link")
                    }
                }

                android.app.Activity.RESULT_CANCELED -> {
                    val error = result.data?.getStringExtra("error") ?: "Deep link was canceled"
                    Result.failure(Exception(error))
                }

                else -> {
                    Result.failure(Exception("Deep link failed with code ${result.resultCode}"))
                }
            }
        } catch (e: Exception) {
            // A cancelled caller stops here instead of going on with a failed Result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    private suspend fun startActivityForResult(intent: Intent): ActivityResult {
        return suspendCancellableCoroutine { cont ->
            continuation = cont
            // If the caller is cancelled, the launcher is unregistered, so this instance should
            // not be relied on for later launches.
            cont.invokeOnCancellation { launcher.unregister() }
            launcher.launch(intent)
        }
    }

    companion object {
        /**
         * The same key names both the outgoing extra and the reply extra that execute reads back.
         */
        const val DATA_KEY = "data"
    }
}
