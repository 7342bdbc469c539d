/*
 * Retries a suspending block on IOException for up to three attempts, reporting each attempt
 * number through a callback first; other exceptions and cancellation pass straight out.
 */
package aura.obfuscated

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

object DependencyRetry {
    const val MAX_ATTEMPTS = 3
    const val DEPENDENCY_ATTEMPT_KEY = "aura_dependency_attempt"

    fun isRetryableAttempt(attempt: Int): Boolean {
        // True only for attempts 1 and 2; the final attempt 3, and values such as 0, give false.
        return attempt in 1 until MAX_ATTEMPTS
    }

    /** Runs [block] up to [MAX_ATTEMPTS] times on IOException, waiting `attempt` seconds between tries. */
    suspend fun <T> retryWithBackoff(
        onRetry: (Int) -> Unit,
        block: suspend (attempt: Int) -> T,
    ): T {
        for (attempt in 1..MAX_ATTEMPTS) {
            currentCoroutineContext().ensureActive()
            onRetry(attempt)
            try {
                return block(attempt)
            } catch (error: IOException) {
                // Rechecks cancellation after a failure so that a cancelled coroutine neither
                // waits nor retries.
                currentCoroutineContext().ensureActive()
                if (attempt == MAX_ATTEMPTS) {
                    throw error
                }
                delay(1000L * attempt)
            }
        }
        throw IllegalStateException("Unreachable")
    }
}
