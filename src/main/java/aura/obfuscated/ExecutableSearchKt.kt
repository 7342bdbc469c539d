/*
 * Finds a game's .exe inside its directory and wraps suspend tasks so that failures become empty
 * or null results while coroutine cancellation still propagates. runOrEmpty relies on
 * runSuspendOrNull, and runConcurrently overlaps two tasks in one scope.
 */
package aura.obfuscated

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

fun findExecutable(gameDirectory: File, relativePath: String): File {
    if (relativePath.isNotBlank()) {
        val resolved = SafePathResolver.resolveInside(gameDirectory, relativePath)
        // The check is case-insensitive, so GAME.EXE passes, but a directory named x.exe does not.
        // Blank paths and rejected paths both end in GameNotFoundException.
        if (resolved.isFile && resolved.extension.equals("exe", ignoreCase = true)) {
            return resolved
        }
    }
    throw GameNotFoundException()
}

internal suspend fun runOrEmpty(
    cause: Exception,
    retryInside: Boolean,
    task: suspend () -> List<String>,
): List<String> {
    // The task runs only for a not-found cause with retryInside set. Any other cause returns an
    // empty list without calling the task.
    if (cause !is GameNotFoundException || !retryInside) return emptyList()
    return runSuspendOrNull(task).orEmpty()
}

// Null when the task fails; cancellation is thrown on.
internal suspend fun <T> runSuspendOrNull(task: suspend () -> T): T? =
    try {
        task()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

internal suspend fun <T> runConcurrently(
    bothSucceed: Boolean = true,
    primary: suspend () -> T,
    secondary: suspend () -> Unit,
): T =
    coroutineScope {
        // primary starts first; secondary, if requested, runs while primary is in flight
        val primaryResult = async { primary() }
        if (bothSucceed) secondary()
        val value = primaryResult.await()
        // If secondary throws, coroutineScope cancels primary and rethrows. If the scope was
        // cancelled, ensureActive throws instead of returning the value.
        ensureActive()
        value
    }
