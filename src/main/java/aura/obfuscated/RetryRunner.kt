package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import kotlinx.coroutines.delay

/**
 * Repeats a Steam request while it answers with a passing failure (no connection, timeout,
 * service unavailable), up to attempts tries in all; any other result is returned at once.
 */
internal class RetryRunner(
    private val attempts: Int = 3,
    private val delayMillis: Long = 1_000L,
) {
    suspend fun runWithRetry(block: suspend () -> EResult): EResult {
        var result = block()
        repeat(attempts - 1) {
            if (result !in TRANSIENT) return result
            delay(delayMillis)
            result = block()
        }
        return result
    }

    private companion object {
        val TRANSIENT = setOf(EResult.NoConnection, EResult.Timeout, EResult.ServiceUnavailable, EResult.ConnectFailed)
    }
}
