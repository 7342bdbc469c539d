/*
 * Holds at most one pending dependency launch in a state flow. Writers are synchronized, so each
 * replace or compare-and-clear happens as one step.
 */
package aura.obfuscated

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 保存当前启动会话的进程内状态。
 */
class GameSessionHolder2 {
    private val mutableSession = MutableStateFlow<PendingDependencyLaunch?>(null)
    val session: StateFlow<PendingDependencyLaunch?> = mutableSession.asStateFlow()

    @Synchronized
    fun update(status: PendingDependencyLaunch?, launchId: String) {
        require(launchId.isNotBlank())
        // The stored copy carries the given launchId, and a null status clears the session.
        mutableSession.value = status?.copy(launchId = launchId)
    }

    @Synchronized
    fun clearIfMatches(launchId: String): Boolean {
        // Returns false without clearing when another launchId is stored, so an older launch
        // cannot wipe a newer one.
        if (launchId.isBlank() || mutableSession.value?.launchId != launchId) return false
        mutableSession.value = null
        return true
    }

    @Synchronized
    fun clear() {
        mutableSession.value = null
    }
}
