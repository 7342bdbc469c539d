/*
 * Turns depot-key and request failures into ContentAuthException values that carry the stage, ids
 * and Steam result, and renders errors as display text.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Wraps any failure of the request in a ContentAuthException, unless the coroutine was cancelled.
internal suspend inline fun <T> runRequest(
    stage: FailureStage,
    appId: Int? = null,
    depotId: Int? = null,
    manifestAppId: Int? = null,
    block: suspend () -> T,
): T =
    try {
        block()
    } catch (error: Exception) {
        // A CancellationException is also an Exception, so this rethrows cancellation instead of
        // wrapping it.
        currentCoroutineContext().ensureActive()
        // Errors that are already typed pass through unchanged, which keeps their original stage
        // and reason.
        if (error is ContentAuthException) throw error
        throw ContentAuthException(
            stage = stage,
            reason = FailureReason.REQUEST_FAILED,
            appId = appId,
            depotId = depotId,
            manifestAppId = manifestAppId,
            cause = error,
        )
    }

internal fun SteamDepotPlan.validateDepotKey(
    result: EResult,
    key: ByteArray,
): ByteArray {
    // A key is accepted only with an OK result and exactly 32 bytes.
    if (result != EResult.OK || key.size != 32) {
        // The key array is zeroed in place before the throw, so the caller's buffer no longer
        // holds the rejected bytes.
        key.fill(0)
        throw ContentAuthException(
            stage = FailureStage.DEPOT_KEY,
            reason = if (result != EResult.OK) FailureReason.STEAM_REJECTED else FailureReason.INVALID_KEY,
            appId = keyAppIdValue,
            depotId = idValue,
            manifestAppId = manifestAppIdValue,
            result = result,
        )
    }
    return key
}

/**
 * For a ConfigLoadException, the message describes its cause when one exists and adds its name on
 * a second line.
 */
fun describeError(error: Throwable): String =
    when (error) {
        is ContentAuthException -> error.describe()
        is ConfigLoadException -> "${ErrorClassifier.describeError(error.cause ?: error)}\n${error.name}"
        else -> ErrorClassifier.describeError(error)
    }
