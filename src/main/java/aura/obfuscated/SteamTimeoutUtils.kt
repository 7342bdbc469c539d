/*
 * Helpers for Steam calls: one decides whether an error chain means an authentication failure, one
 * awaits a CompletableFuture under a timeout, and one turns a seconds value into milliseconds.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.authentication.AuthenticationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlin.math.ceil

// Looks at this throwable and at most seven of its causes.
fun Throwable.isAuthFailure(): Boolean {
    // An approval timeout, or an authentication error with result Expired or FileNotFound,
    // anywhere in the checked chain counts as a failure.
    return generateSequence(this) { it.cause }
        .take(8)
        .any { cause ->
            cause is SteamApprovalTimeoutException ||
                (cause is AuthenticationException &&
                    cause.result in setOf(EResult.Expired, EResult.FileNotFound))
        }
}

// A cancelled future is reported as SteamCancelledException unless the caller itself was cancelled.
suspend fun <T> awaitWithTimeout(
    timeoutMillis: Long = 20000L,
    block: CoroutineScope.() -> CompletableFuture<T>,
): T =
    withTimeout(timeoutMillis) {
        // supervisorScope keeps a failing child started by block from cancelling this scope.
        supervisorScope {
            try {
                block().await()
            } catch (exception: CancellationException) {
                // ensureActive rethrows if this coroutine was cancelled, including by the timeout,
                // so only a future cancelled from elsewhere gets wrapped.
                currentCoroutineContext().ensureActive()
                throw SteamCancelledException(exception)
            }
        }
    }

fun secondsToTimeoutMillis(seconds: Float): Long =
    if (seconds.isFinite() && seconds > 0f) {
        // Rounds up and enforces a one-second minimum: 0.2 gives 1000 and 2.5 gives 2500. Zero,
        // negative, NaN or infinite input falls back to 5000.
        ceil(seconds * 1000.0)
            .toLong()
            .coerceAtLeast(1000L)
    } else {
        5000L
    }
