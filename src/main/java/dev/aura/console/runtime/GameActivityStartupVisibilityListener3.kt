package dev.aura.console.runtime

/** Forwards startup visibility changes to GameActivity. */
class GameActivityStartupVisibilityListener3(
    private val activity: GameActivity,
) : (Boolean) -> Unit {
    /**
     * Every call reaches the activity, whether hidden is true or false.
     */
    override fun invoke(hidden: Boolean) {
        activity.startupVisibilityChanged(hidden)
    }
}
