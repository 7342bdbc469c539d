package aura.obfuscated

/**
 * Small double-tap detector for one physical release stream. The caller owns
 * the edge state and passes the time and edge flags explicitly.
 */
internal class TapWindow {
    private var armed = false
    private var armedAt = 0L
    private var consumed = false

    val isArmed: Boolean get() = armed

    /** Arms once, unless already armed or consumed. */
    fun arm(now: Long): Boolean {
        // Nothing resets consumed, so a consumed window never arms again.
        if (armed || consumed) return false
        armed = true
        armedAt = now
        return true
    }

    /**
     * Returns true only for a valid second tap within the window while [context]
     * holds. A tap that is not a valid second tap latches the stream as consumed;
     * a valid second tap is consumed once it activates.
     */
    fun tryRelease(now: Long, context: Boolean, pressed: Boolean, released: Boolean): Boolean {
        if (!armed || consumed) return false
        // The window is inclusive: a second tap exactly 600 ms after arming still counts.
        val isSecondTap = pressed && released && now - armedAt <= WINDOW_MS
        if (!isSecondTap) {
            consumed = true
            return false
        }
        // Without context the tap is not consumed, so a later call within the window can still
        // activate.
        if (!context) return false
        consumed = true
        return true
    }

    fun markConsumed() {
        consumed = true
    }

    companion object {
        const val WINDOW_MS = 600L
    }
}
