/*
 * Accumulates unpaused time between successive update calls and reports once the total reaches a
 * threshold, fifteen minutes by default.
 */
package aura.obfuscated

class PlaytimeTracker(
    val thresholdMillis: Long = 15 * 60_000L,
) {
    private var accumulatedMillis = 0L
    private var lastTimestamp: Long? = null
    private var paused = true

    fun update(timestampMillis: Long, isPaused: Boolean): Boolean {
        val last = lastTimestamp
        // An interval counts only when both its ends are unpaused, and a backward timestamp adds
        // zero; for example, unpaused updates at 0 and 900000 make the second call return true.
        if (last != null && !paused && !isPaused) {
            accumulatedMillis += (timestampMillis - last).coerceAtLeast(0L)
        }
        lastTimestamp = timestampMillis
        paused = isPaused
        return !isPaused && accumulatedMillis >= thresholdMillis
    }

    val accumulatedSeconds: Long get() = accumulatedMillis / 1000L
}
