/*
 * Throttles coroutine work to a fixed permit rate while enabled. checkpoint reserves a time slot
 * under the lock by advancing a shared deadline, then suspends outside the lock until that
 * deadline. setEnabled resets the deadline and bumps a generation counter that wakes waiters.
 */
package aura.obfuscated

import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class RateLimiter(
    private val clock: () -> Long = System::nanoTime,
) {
    private val lock = Any()
    private val generation = MutableStateFlow(0L)
    private var enabled = false
    private var nextAllowedNanos = 0L

    fun setEnabled(enable: Boolean) {
        synchronized(lock) {
            // Repeating the current state changes nothing and wakes no waiters.
            if (enable == enabled) {
                return
            }
            enabled = enable
            nextAllowedNanos = 0L
            generation.value += 1L
        }
    }

    suspend fun checkpoint(permits: Int) {
        currentCoroutineContext().ensureActive()
        require(permits >= 0)
        if (permits == 0) {
            return
        }
        val reservation = synchronized(lock) {
            if (!enabled) {
                return
            }
            // Charges 16,777,216 permits per second; a single call is charged for at most 4,194,304.
            val capped = permits.toLong().coerceAtMost(4_194_304L)
            // For example, 1,048,576 permits cost 62,500,000 ns, and the 4,194,304 cap costs
            // 250,000,000 ns.
            val duration = capped * 1_000_000_000L / 16_777_216L
            // Starting from the later of the old deadline and now queues concurrent callers back
            // to back but gives no credit for idle time.
            nextAllowedNanos = max(nextAllowedNanos, clock()) + duration
            generation.value to nextAllowedNanos
        }
        val waitNanos = max(reservation.second - clock(), 0L)
        // Rounds up to whole milliseconds, so a wait of 62,500,000 ns becomes 63 ms.
        val waitMillis = (waitNanos + 999_999L) / 1_000_000L
        if (waitMillis > 0L) {
            // Waiting ends early when the limiter is toggled in the meantime.
            withTimeoutOrNull(waitMillis) {
                generation.first { value -> value != reservation.first }
            }
        }
    }
}
