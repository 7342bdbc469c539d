/*
 * Function object that passes its activity to GameActivity.toggleMenuFor on each invoke.
 */
package dev.aura.console.runtime

internal class SoftKeyboardToggleAction(
    private val activity: GameActivity,
) : () -> Unit {
    override fun invoke() = GameActivity.toggleMenuFor(activity)
}
