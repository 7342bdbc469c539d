package dev.aura.console.runtime

import aura.obfuscated.PlaytimeTracker
import aura.obfuscated.VisualCppInstallProgress

/** Passes install progress to the startup UI; returns null when no such UI is shown. */
class GameActivityProgressReporter(
    private val activity: GameActivity,
    private val playtimeTracker: PlaytimeTracker,
    private val installProgress: VisualCppInstallProgress?,
) {
    suspend fun run(): Unit? {
        // Null tells the caller no DependencyStartupUi was active, so no progress was passed on.
        val ui = activity.getSessionController() as? DependencyStartupUi ?: return null
        ui.updateVisualCppProgress(playtimeTracker.accumulatedSeconds, installProgress)
        return Unit
    }
}
