package aura.obfuscated

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Runs a Steam call again when it failed on the connection (see ConnectionErrors), up to
 * attempts tries in all, waiting delayMillis between them. onRetry runs before each new try.
 */
class ConnectionRetry(
    private val attempts: Int = 3,
    private val delayMillis: Long = 1_000L,
) {
    suspend fun <T> runWithRetry(onRetry: () -> Unit, timeoutMillis: Long = 20_000L, block: suspend () -> T): T {
        var attempt = 1
        while (true) {
            try {
                return withTimeout(timeoutMillis) { block() }
            } catch (error: Exception) {
                // The caller's own cancellation is never retried.
                currentCoroutineContext().ensureActive()
                if (attempt >= attempts || !ConnectionErrors.isConnectionError(error)) throw error
            }
            attempt++
            onRetry()
            delay(delayMillis)
        }
    }
}

// One poll may take the poll interval plus the usual 20 s request limit.
fun pollTimeout(pollInterval: Float): Long = secondsToTimeoutMillis(pollInterval) + 20_000L
