package dev.aura.console.runtime

/** Marks the activity as started unless the game session is ending. */
class GameActivityDeferredCleanup(
    private val activity: GameActivity,
) {
    suspend fun run() {
        // A session that is already ending is never marked started here.
        if (!activity.isGameSessionEnding) {
            activity.markStarted()
        }
    }
}
