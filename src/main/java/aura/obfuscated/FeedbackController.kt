package aura.obfuscated

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View

/** The name some screens give the feedback controller. */
typealias AuraFeedback = FeedbackController

/**
 * Plays the short UI sounds for focus moves and presses while the app's sound effects are on.
 * Focus moves sound only while keys or a controller drive the UI; a touch focuses silently.
 */
class FeedbackController(context: Context) : AutoCloseable {
    private val preferences = SoundSettings.getPreferences(context)
    private var enabled = false
    private var closed = false
    private var keyInput = false

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun onKeyEvent(event: KeyEvent, view: View) {
        if (event.action == KeyEvent.ACTION_DOWN) keyInput = true
    }

    fun onTouchEvent(event: MotionEvent) {
        keyInput = false
    }

    fun onGenericMotion(event: MotionEvent, view: View) {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)) keyInput = true
    }

    /** Forgets the input mode, e.g. when the window loses focus. */
    fun resetState() {
        keyInput = false
    }

    /** A press or confirm. */
    fun onMoveForward(view: View) {
        play(view, SoundEffectConstants.CLICK)
    }

    /** Focus moved to another control. */
    fun onMoveBackward(view: View) {
        if (keyInput) play(view, SoundEffectConstants.NAVIGATION_DOWN)
    }

    override fun close() {
        closed = true
        enabled = false
    }

    private fun play(view: View, effect: Int) {
        if (!enabled || closed || !SoundSettings.isSoundEnabled(preferences)) return
        view.playSoundEffect(effect)
    }
}
