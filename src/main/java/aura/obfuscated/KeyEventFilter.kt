/*
 * Key-event predicate returning !blocked for every event, whatever its contents.
 */
package aura.obfuscated

import androidx.compose.ui.input.key.KeyEvent

class KeyEventFilter(private val blocked: Boolean) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = !blocked
}
