/*
 * Suspends until cancelled, then cancels the OkHttp call and rethrows, tying the request's
 * lifetime to the coroutine.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

internal class CallCancelWatcher(
    private val call: Call,
) {
    suspend fun CoroutineScope.runSuspend() {
        try {
            awaitCancellation()
        } catch (e: Throwable) {
            call.cancel()
            throw e
        }
    }
}
