package dev.aura.console.runtime

import aura.obfuscated.PlaytimeTracker

/** Passes progress without install details to the startup UI; returns null when no such UI is shown. */
class GameActivityStatusReporter(
    private val activity: GameActivity,
    private val playtimeTracker: PlaytimeTracker,
) {
    suspend fun run(): Unit? {
        val ui = activity.getSessionController() as? DependencyStartupUi ?: return null
        // Install progress is null here, so only accumulated playtime seconds reach the UI.
        ui.updateVisualCppProgress(playtimeTracker.accumulatedSeconds, null)
        return Unit
    }
}
