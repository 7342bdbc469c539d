/*
 * Function object that passes its activity to GameActivity.collectBundleFor on each invoke.
 */
package dev.aura.console.runtime

internal class ExecutionPositionAction(
    private val activity: GameActivity,
) : () -> Unit {
    override fun invoke() = GameActivity.collectBundleFor(activity)
}
