/*
 * Runs a caller-supplied download callback against a list of CDN servers, choosing servers through
 * a slot pool and passing along a cached per-depot, per-host token when one is still fresh.
 * downloadWithTimeout caps the whole operation. downloadWithRetries walks the servers and may make
 * a second pass, timedFetch times each attempt, and fetchToken replaces a token after a 403. A
 * rate-limit result is stored in pendingError, which later attempts rethrow so that every caller
 * stops. Each failure thrown out carries a rolling log of recent failure lines.
 */
package aura.obfuscated

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.cdn.Server
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * wallClock is compared with token expiresAt values, while monotonicClock gives milliseconds for
 * timing attempts and is handed to the pool.
 */
class ServerDownloader(
    private val servers: List<Server>,
    private val connector: suspend (depotId: Int, hostname: String) -> CdnToken,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    private val monotonicClock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    companion object {
        private const val COOL_OFF_MS = 1500L
        private const val HARD_TIMEOUT_MS = 120_000L
        private const val LOG_WINDOW = 12
        /**
         * Tokens this close to expiry count as stale, and the same value limits how long a token
         * fetch may take.
         */
        private const val DEPOT_KEY_TTL_BUFFER_MS = 30_000L
    }

    private val connections = ConcurrentHashMap<Pair<Int, String>, CdnToken>()
    // One mutex per depot and host, so only one token fetch per key runs at a time.
    private val locks = ConcurrentHashMap<Pair<Int, String>, Mutex>()
    private val serverPicker = SlotPool(servers.size, monotonicClock)
    // ArrayDeque is not thread-safe, so every access synchronizes on the deque itself.
    private val recentLogs = ArrayDeque<String>()

    // Nothing here resets it, so after one rate limit every later call on this instance fails
    // fast.
    @Volatile
    private var pendingError: Exception? = null

    private fun createLock(key: Pair<Int, String>) = Mutex()

    private fun buildError(root: Exception): ConfigLoadException {
        val formattedLogs = synchronized(recentLogs) { recentLogs.joinToString("\n") }
        return ConfigLoadException(
            formattedLogs,
            ErrorClassifier.userMessage(root),
            root
        )
    }

    private fun addLog(msg: String) {
        synchronized(recentLogs) {
            // Drops the oldest entry first, so at most LOG_WINDOW lines are kept.
            if (recentLogs.size == LOG_WINDOW) recentLogs.removeFirst()
            recentLogs.addLast(msg)
        }
    }

    // Reuses a token cached by another caller unless it is the one that was just rejected.
    private suspend fun fetchToken(key: Pair<Int, String>, depotId: Int, host: String, previous: CdnToken?): CdnToken {
        val guard = locks.computeIfAbsent(key, ::createLock)
        return guard.withLock {
            // A rate limit recorded while this caller waited for the lock aborts the fetch.
            pendingError?.let { throw it }
            val current = connections[key]
            // The identity check makes the token that just got a 403 be replaced even if it is
            // unexpired, while a newer token stored by another caller is reused.
            if (current != null && current !== previous && current.expiresAt > wallClock() + DEPOT_KEY_TTL_BUFFER_MS) {
                return current
            }
            withTimeout(DEPOT_KEY_TTL_BUFFER_MS) {
                try {
                    val token = connector(depotId, host)
                    connections[key] = token
                    token
                } catch (e: CdnAuthorizationException) {
                    // Only rate-limit failures stop the instance; other authorization errors go
                    // back to the retry loop.
                    if (e.result == EResult.RateLimitExceeded) {
                        pendingError = e
                    }
                    throw e
                }
            }
        }
    }

    private suspend fun <T> timedFetch(nodeIndex: Int, callback: suspend (Server, String?) -> T, server: Server, serverIdx: Int, vToken: String?): T {
        val limit = serverPicker.getTimeout(nodeIndex)
        return withTimeout(limit) {
            pendingError?.let { throw it }
            val begin = monotonicClock()
            val output = callback(server, vToken)
            val totalTime = monotonicClock() - begin
            // Only successful calls report a duration; exceptions and timeouts skip this.
            serverPicker.recordResult(serverIdx, nodeIndex, totalTime)
            output
        }
    }

    private suspend fun <T> downloadWithRetries(depotId: Int, vHostname: String, nodeIndex: Int, callback: suspend (Server, String?) -> T): T {
        var lastFailure: Exception? = null

        // At most two passes over the servers.
        for (loop in 0..1) {
            var allowRetry = true
            // Reset per pass, so the second pass may try the same servers again.
            val checked = mutableSetOf<Int>()

            while (true) {
                currentCoroutineContext().ensureActive()
                pendingError?.let { throw buildError(it) }
                // A null result means no candidate is left, which ends this pass.
                val chosenIdx = serverPicker.select(checked, nodeIndex) ?: break
                checked.add(chosenIdx)

                val active = servers[chosenIdx]
                val host = active.host?.takeIf { it.isNotBlank() } ?: requireNotNull(active.vHost)
                val connKey = Pair(depotId, host)
                // While the token fetch runs, failures are logged under CDN_AUTH instead of the
                // hostname.
                var logTag = vHostname

                try {
                    try {
                        // A near-expiry token is ignored, so the callback receives null.
                        val cachedToken = connections[connKey]?.takeIf {
                            it.expiresAt > wallClock() + DEPOT_KEY_TTL_BUFFER_MS
                        }

                        val payload = try {
                            timedFetch(nodeIndex, callback, active, chosenIdx, cachedToken?.value)
                        } catch (httpErr: CdnHttpException) {
                            if (httpErr.statusCode != 403) throw httpErr
                            // On 403 a fresh token is fetched and the request is retried once
                            addLog("$vHostname depot=$depotId node=${chosenIdx + 1} HTTP=403 AUTH_REQUIRED")
                            logTag = "CDN_AUTH"
                            val freshToken = fetchToken(connKey, depotId, host, cachedToken)
                            logTag = vHostname
                            timedFetch(nodeIndex, callback, active, chosenIdx, freshToken.value)
                        }
                        return payload
                    } catch (err: Exception) {
                        // Lets cancellation of the caller propagate instead of counting it as a
                        // server failure.
                        currentCoroutineContext().ensureActive()
                        addLog("$logTag depot=$depotId node=${chosenIdx + 1} ${ErrorClassifier.describeError(err)}")

                        if (err is CdnHttpException && err.statusCode == 429 || err is CdnAuthorizationException && err.result == EResult.RateLimitExceeded) {
                            pendingError = err
                            throw buildError(err)
                        }

                        // One non-retryable error in a pass rules out the second pass.
                        allowRetry = allowRetry && ErrorClassifier.canRetry(err)

                        lastFailure = err
                        serverPicker.markFailed(chosenIdx)
                    }
                } finally {
                    // Runs after success, failure or cancellation, so the slot is always handed
                    // back.
                    serverPicker.release(chosenIdx)
                }
            }

            // Example: on pass 0 every server fails with retryable errors, so the loop logs, waits
            // 1500 ms and runs pass 1. After pass 1 it breaks regardless.
            if (loop == 0 && lastFailure != null && allowRetry) {
                addLog("$vHostname depot=$depotId NETWORK_RETRY")
                delay(COOL_OFF_MS)
                currentCoroutineContext().ensureActive()
            } else break
        }

        // If no server was ever selected, lastFailure is null and an IllegalStateException is
        // wrapped instead.
        throw buildError(lastFailure ?: IllegalStateException("No CDN servers"))
    }

    suspend fun <T> downloadWithTimeout(depotId: Int, vHostname: String, nodeIndex: Int = 0, callback: suspend (Server, String?) -> T): T {
        require(nodeIndex >= 0)
        try {
            // The 120 s limit covers both passes and the cool-off delay.
            return withTimeout(HARD_TIMEOUT_MS) { downloadWithRetries(depotId, vHostname, nodeIndex, callback) }
        } catch (e: TimeoutCancellationException) {
            // If the caller itself was cancelled, this throws that cancellation; only this
            // method's own timeout is turned into a ConfigLoadException.
            currentCoroutineContext().ensureActive()
            addLog("$vHostname depot=$depotId TRANSFER_TIMEOUT")
            throw buildError(e)
        }
    }
}
