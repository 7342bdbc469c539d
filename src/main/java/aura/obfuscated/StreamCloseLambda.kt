/*
 * Suspends until cancelled, then closes the stream, ignoring any close failure, and rethrows so
 * the cancellation still propagates.
 */
package aura.obfuscated

import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal class StreamCloseLambda(
    private val stream: InputStream,
) {
    suspend fun CoroutineScope.runSuspend() {
        try {
            awaitCancellation()
        } catch (e: Throwable) {
            runCatching { stream.close() }
            throw e
        }
    }
}
