/*
 * Adapts GameActivity.revealStartupWindow into a no-argument function value whose invoke delegates
 * to it.
 */
package dev.aura.console.runtime

internal class RevealStartupWindowRef(private val receiver: GameActivity) : () -> Unit {
    fun revealStartupWindow2(): Unit = receiver.revealStartupWindow()
    override fun invoke() = revealStartupWindow2()
}
