/*
 * Adapts GameActivity.handleSelect into a KeyEvent-to-Boolean function; invoke returns its result
 * unchanged.
 */
package dev.aura.console.runtime

import android.view.KeyEvent

internal class HandleSelectRef(private val receiver: GameActivity) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = receiver.handleSelect(event)
}
