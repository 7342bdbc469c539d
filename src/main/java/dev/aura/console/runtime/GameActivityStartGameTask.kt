package dev.aura.console.runtime

/** Exits the game unless the activity is finishing, destroyed, ending or paused; returns whether it did. */
class GameActivityStartGameTask(
    private val activity: GameActivity,
) {
    suspend fun run(): Boolean {
        // A paused guest also blocks exiting; false tells the caller exitGame was not called.
        if (activity.isFinishing || activity.isDestroyed || activity.isGameSessionEnding ||
            activity.isGuestPaused
        ) {
            return false
        }
        activity.exitGame()
        return true
    }
}
