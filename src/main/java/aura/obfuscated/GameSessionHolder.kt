/*
 * Holds at most one running game session in a StateFlow that observers can collect. Every mutating
 * method is synchronized, and all of them except tryStart act only when the given launchId matches
 * the stored session, so a late call from an older launch leaves a newer session untouched. A
 * session is created by tryStart, may then be flagged background or closing, and is cleared by
 * endSession. Only starting and ending a session invoke onStateChanged. The query methods read the
 * flow without the lock and derive a launch phase from its current value.
 */
package aura.obfuscated

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GameSessionHolder(
    private val onStateChanged: (Boolean) -> Unit = {}
) {
    private val mutableState: MutableStateFlow<RunningGameSession?> = MutableStateFlow(null)
    val state: StateFlow<RunningGameSession?> = mutableState.asStateFlow()

    @Synchronized
    fun tryStart(gameId: Int, launchId: String, name: String): Boolean {
        // Rejects any second start, even for the same game, so onStateChanged(true) fires once per
        // session.
        if (mutableState.value != null) return false
        mutableState.value = RunningGameSession(
            gameId = gameId,
            launchId = launchId,
            name = name,
        )
        onStateChanged(true)
        return true
    }

    @Synchronized
    fun setActive(launchId: String, background: Boolean) {
        mutableState.value
            ?.takeIf { it.launchId == launchId }
            ?.let {
                mutableState.value = it.copy(
                    background = background,
                )
            }
    }

    @Synchronized
    fun markClosing(launchId: String) {
        mutableState.value
            ?.takeIf { it.launchId == launchId }
            ?.let {
                mutableState.value = it.copy(
                    closing = true,
                )
            }
    }

    @Synchronized
    fun tryMarkClosing(gameId: Int, launchId: String): Boolean {
        val current = mutableState.value ?: return false
        // Succeeds at most once per session, and only for a backgrounded session of this exact
        // game and launch that is not already closing.
        if (
            current.gameId != gameId ||
            current.launchId != launchId ||
            !current.background ||
            current.closing
        ) {
            return false
        }

        mutableState.value = current.copy(closing = true)
        return true
    }

    @Synchronized
    fun endSession(launchId: String) {
        if (mutableState.value?.launchId == launchId) {
            mutableState.value = null
            onStateChanged(false)
        }
    }

    fun getSnapshot(gameId: Int): GameLaunchDecision {
        val session = state.value

        // Closing is checked before the game id, so a closing session reports CLOSING even when
        // queried for its own game.
        val action = if (session == null) {
            LaunchPhase.START
        } else if (session.closing) {
            LaunchPhase.CLOSING
        } else if (session.gameId == gameId) {
            LaunchPhase.RESUME
        } else {
            LaunchPhase.OTHER_GAME_RUNNING
        }

        return GameLaunchDecision(action, session)
    }

    fun getStatus(gameId: Int): LaunchPhase =
        getSnapshot(gameId).action

    fun isActiveFor(gameId: Int, launchId: String): Boolean {
        val current = state.value ?: return false
        return current.gameId == gameId &&
            current.launchId == launchId &&
            !current.closing
    }
}
