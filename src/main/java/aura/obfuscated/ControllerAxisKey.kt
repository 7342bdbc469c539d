/*
 * Immutable value pairing an integer code with press, repeat and cancel state.
 */
package aura.obfuscated

data class ControllerAxisKey(val code: Int, val isDown: Boolean, val repeatCount: Int = 0, val isCanceled: Boolean = false)
