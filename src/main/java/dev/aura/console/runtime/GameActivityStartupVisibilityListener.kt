package dev.aura.console.runtime

/** Forwards startup visibility changes to GameActivity. */
class GameActivityStartupVisibilityListener(
    private val activity: GameActivity,
) : (Boolean) -> Unit {
    /**
     * Passes the hidden flag through unchanged; both true and false reach the activity.
     */
    override fun invoke(hidden: Boolean) {
        activity.startupVisibilityChanged(hidden)
    }
}
