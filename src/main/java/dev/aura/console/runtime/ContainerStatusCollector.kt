/*
 * Collects running-session updates and returns the activity to the app once the session it has
 * open is marked closing.
 */
package dev.aura.console.runtime

import aura.obfuscated.RunningGameSession
import kotlinx.coroutines.flow.FlowCollector

internal class ContainerStatusCollector(
    private val activity: GameActivity,
) : FlowCollector<RunningGameSession?> {
    override suspend fun emit(value: RunningGameSession?) {
        // Every guard must hold, so a null value, another launch id, or an activity already
        // ending, finishing or destroyed is ignored.
        if (value != null &&
            value.launchId == getOpenSessionId(activity) &&
            value.closing &&
            !isGameSessionEnding(activity) &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            activity.quitToApp()
        }
    }
}
