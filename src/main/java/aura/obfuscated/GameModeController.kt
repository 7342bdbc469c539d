/*
 * Holds a game mode and a throttle flag, and sends them through the injected applyMode lambda; the
 * injected readMode lambda supplies the value published on modeFlow. start marks the controller
 * active, picks the performance or default mode, publishes what readMode returns and sends the
 * current state. setThrottled sends again only after start and only when the flag changes. stop
 * clears the active flag and sends the default mode without throttling.
 */
package aura.obfuscated

import android.app.GameManager
import android.app.GameState
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GameModeController(
    private val readMode: () -> Int?,
    private val applyMode: (perfMode: Boolean, mode: Int) -> Unit
) {
    private val _modeFlow = MutableStateFlow<Int?>(null)
    val modeFlow: StateFlow<Int?> = _modeFlow.asStateFlow()
    private var started = false
    private var throttled = false
    private var currentMode = defaultMode

    fun start(perfMode: Boolean) {
        started = true
        currentMode = if (perfMode) PERFORMANCE else defaultMode
        // runCatching turns a throwing read into null on the flow, so start still goes on to send
        // the state.
        _modeFlow.value = runCatching(readMode).getOrNull()
        applyGameMode(throttled, currentMode)
    }

    fun applyGameMode(gpuThrottle: Boolean, mode: Int) {
        // failures while reporting the game state are ignored
        runCatching {
            applyMode(gpuThrottle, mode)
        }
    }

    fun setThrottled(value: Boolean) {
        // Setting the same value again does nothing, so no duplicate state is sent.
        if (throttled == value) return
        throttled = value
        // Before start the flag is only stored; start then sends it with the chosen mode.
        if (started) applyGameMode(value, currentMode)
    }

    fun stop() {
        started = false
        applyGameMode(false, defaultMode)
    }

    companion object {
        private const val defaultMode = 1
        private const val PERFORMANCE = 3

        /**
         * Each lambda looks up GameManager on every call; a null service makes readMode yield null
         * and makes applyMode do nothing.
         */
        fun getInstance(context: Context): GameModeController =
            GameModeController(
                readMode = { context.getSystemService(GameManager::class.java)?.gameMode },
                applyMode = { gpuThrottle, mode ->
                    context.getSystemService(GameManager::class.java)?.setGameState(GameState(gpuThrottle, mode))
                }
            )
    }
}
