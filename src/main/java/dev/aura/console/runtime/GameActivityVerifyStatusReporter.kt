package dev.aura.console.runtime

import aura.obfuscated.InstallStage

/** Sets the startup UI stage from the status; returns null when no such UI is shown. */
class GameActivityVerifyStatusReporter(
    private val activity: GameActivity,
    private val status: String,
) {
    suspend fun run(): Unit? {
        val ui = activity.getSessionController() as? DependencyStartupUi ?: return null
        // Only the exact string "INSTALLED" selects VERIFYING; any other status, including case
        // variants, means INSTALLING.
        ui.updateStage(
            if (status == "INSTALLED") InstallStage.VERIFYING else InstallStage.INSTALLING,
        )
        return Unit
    }
}
