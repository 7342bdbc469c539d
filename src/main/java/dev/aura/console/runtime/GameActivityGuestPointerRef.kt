package dev.aura.console.runtime

/** Forwards guest pointer activity to GameActivity. */
class GameActivityGuestPointerRef(
    private val activity: GameActivity,
) : () -> Unit {
    /**
     * Takes no arguments; each call reports one pointer activity to the activity.
     */
    override fun invoke() {
        activity.onGuestPointerActivity()
    }
}
