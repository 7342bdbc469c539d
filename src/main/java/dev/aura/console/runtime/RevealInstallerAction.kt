/*
 * Function object that asks the activity to reveal its dependency installer; the startup overlay
 * hands it to its screen.
 */
package dev.aura.console.runtime

internal class RevealInstallerAction(
    private val activity: GameActivity,
) : () -> Unit {
    override fun invoke() {
        activity.revealDependencyInstaller()
    }
}
