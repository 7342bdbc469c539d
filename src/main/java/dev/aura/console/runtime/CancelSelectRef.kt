/*
 * Adapts GameActivity.cancelSelect into a no-argument function value whose invoke delegates to it.
 */
package dev.aura.console.runtime

internal class CancelSelectRef(private val receiver: GameActivity) : () -> Unit {
    fun cancelSelect2(): Unit = receiver.cancelSelect()
    override fun invoke() = cancelSelect2()
}
