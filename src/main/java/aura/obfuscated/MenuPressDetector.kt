/*
 * Tracks one press of a controller's select button at a time and reports it through
 * onPressOutcome: MENU for a short press, BACKGROUND for a hold of at least LONG_PRESS_MS.
 * handleKey starts and ends presses. A hold is reported before release only when the caller polls
 * checkLongPress, for example at deadline; once that fires, the release reports nothing.
 */
package aura.obfuscated

import android.view.KeyEvent

internal class MenuPressDetector(
    private val onPressOutcome: (OverlayTarget) -> Unit
) {
    data class Press(
        val device: Int,
        val started: Long,
        var fired: Boolean = false
    )

    private var press: Press? = null

    /**
     * Null when there is no press or it has already fired; a press started at 1000 gives 1700.
     */
    val deadline: Long?
        get() = press?.takeUnless { it.fired }?.let { it.started + LONG_PRESS_MS }

    fun reset() { press = null }

    fun release(device: Int) {
        if (press?.device == device) reset()
    }

    // Returns true when the event was the controller's select button and has been consumed.
    fun handleKey(
        isController: Boolean,
        device: Int,
        keyCode: Int,
        action: Int,
        eventTime: Long,
        repeatCount: Int = 0,
        canceled: Boolean = false
    ): Boolean {
        if (!isController || keyCode != KeyEvent.KEYCODE_BUTTON_SELECT) return false
        if (canceled) {
            release(device)
            return true
        }
        // Only a first, unrepeated down starts a press; a down from a second device while one is
        // held is ignored but still consumed.
        if (action == KeyEvent.ACTION_DOWN && repeatCount == 0 && press == null) {
            press = Press(device, eventTime)
        }
        val active = press
        if (action == KeyEvent.ACTION_UP && active != null && active.device == device) {
            val hold = active
            reset()
            if (!hold.fired) {
                val target =
                    if (eventTime - hold.started >= LONG_PRESS_MS) {
                        OverlayTarget.BACKGROUND
                    } else {
                        OverlayTarget.MENU
                    }
                onPressOutcome(target)
            }
        }
        return true
    }

    fun checkLongPress(now: Long) {
        val hold = press ?: return
        if (hold.fired || now - hold.started < LONG_PRESS_MS) return
        hold.fired = true
        onPressOutcome(OverlayTarget.BACKGROUND)
    }

    companion object {
        const val LONG_PRESS_MS = 700L
    }
}
