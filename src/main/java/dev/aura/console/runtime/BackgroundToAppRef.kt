/*
 * Adapts GameActivity.backgroundToApp into a no-argument function value whose invoke delegates to
 * it.
 */
package dev.aura.console.runtime

internal class BackgroundToAppRef(private val receiver: GameActivity) : () -> Unit {
    fun backgroundToApp2(): Unit = receiver.backgroundToApp()
    override fun invoke() = backgroundToApp2()
}
