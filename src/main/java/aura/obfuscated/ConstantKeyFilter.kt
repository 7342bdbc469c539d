/*
 * Key handler that ignores the event and always returns the fixed result it was built with.
 */
package aura.obfuscated

import androidx.compose.ui.input.key.KeyEvent

internal class ConstantKeyFilter(
    private val result: Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = result
}
