/*
 * Gathers a launch diagnostics bundle: run hands GameDiagnosticBundle.collect the application
 * context, container name, game path and X server, plus callbacks for whether collection may
 * continue and for recording native PC snapshots.
 */
package dev.aura.console.runtime

import com.winlator.core.GameDiagnosticBundle
import com.winlator.core.RuntimeLaunchDiagnostics
import com.winlator.xserver.XServer

/** Collects the launch diagnostics bundle while the game session is still active. */
class GameActivityDiagnosticsCollector(
    private val activity: GameActivity,
    private val containerName: String,
    private val gamePath: String,
    private val server: XServer,
) {
    suspend fun run() = GameDiagnosticBundle.collect(
        activity.applicationContext,
        containerName,
        gamePath,
        server,
        { activity.canCollectDiagnostics() },
        { activity.recordNativePcSnapshot(it) },
    )

    companion object {
        // Any one of finishing, destroyed or session-ending yields false, even while
        // RuntimeLaunchDiagnostics still reports collecting.
        fun GameActivity.canCollectDiagnostics(): Boolean =
            !isFinishing && !isDestroyed && !isGameSessionEnding &&
                RuntimeLaunchDiagnostics.isCollecting(this)

        fun GameActivity.recordNativePcSnapshot(reason: String) {
            RuntimeLaunchDiagnostics.nativePcSnapshot(this, reason)
        }
    }
}
