/*
 * Lets a GameActivity's dispatchKeyEvent be passed wherever a (KeyEvent) -> Boolean function is
 * expected.
 */
package dev.aura.console.runtime

import android.view.KeyEvent

/** Forwards key events to GameActivity.dispatchKeyEvent. */
class GameActivityKeyEventDispatcher(
    private val activity: GameActivity,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = activity.dispatchKeyEvent(event)
}
