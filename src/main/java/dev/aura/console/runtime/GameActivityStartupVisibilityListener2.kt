package dev.aura.console.runtime

/** Forwards startup visibility changes to GameActivity. */
class GameActivityStartupVisibilityListener2(
    private val activity: GameActivity,
) : (Boolean) -> Unit {
    /**
     * Forwards the flag as given, with no filtering of repeated values.
     */
    override fun invoke(hidden: Boolean) {
        activity.startupVisibilityChanged(hidden)
    }
}
