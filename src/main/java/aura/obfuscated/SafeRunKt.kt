/*
 * Runs a suspend block so its failures reach onError, yet cancellation of the calling coroutine
 * still propagates after cleanup.
 */
package aura.obfuscated

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

// Runs the block, reporting failures to onError; finally runs only when the block fails.
suspend fun runSafely(
    finally: () -> Unit,
    onError: (Throwable) -> Unit,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (e: TimeoutCancellationException) {
        // A timeout whose own coroutine is inactive counts as outer cancellation, so it is cleaned
        // up and rethrown.
        if (!coroutineContext.isActive) {
            finally()
            throw e
        }
        onError(e)
        finally()
    } catch (e: CancellationException) {
        finally()
        // Rethrows if the caller was cancelled; otherwise the cancellation is reported wrapped.
        coroutineContext.ensureActive()
        onError(SteamCancelledException(e))
    } catch (e: Exception) {
        onError(e)
        finally()
    } catch (e: LinkageError) {
        onError(e)
        finally()
    }
}
