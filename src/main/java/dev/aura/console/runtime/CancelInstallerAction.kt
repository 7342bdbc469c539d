/*
 * Wraps the activity's dependency-installer cancel call as a no-argument function object, which
 * the startup overlay passes to its screen.
 */
package dev.aura.console.runtime

internal class CancelInstallerAction(
    private val activity: GameActivity,
) : () -> Unit {
    override fun invoke() {
        activity.cancelDependencyInstaller()
    }
}
