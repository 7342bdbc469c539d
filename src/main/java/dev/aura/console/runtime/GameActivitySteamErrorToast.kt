package dev.aura.console.runtime

import android.widget.Toast

import aura.obfuscated.SteamSetupManager

import dev.aura.console.R

/** Shows the Steam failure toast and exits the game unless the session is already ending. */
class GameActivitySteamErrorToast(
    private val activity: GameActivity,
    private val status: String,
) {
    suspend fun run() {
        // A session already finishing or ending gets neither the toast nor another exitGame call.
        if (!activity.isFinishing && !activity.isGameSessionEnding) {
            // Statuses in failureStatuses get the IPC message; any other status gets the session
            // message.
            val messageRes = if (status in SteamSetupManager.failureStatuses) {
                R.string.aura_steam_ipc_failed
            } else {
                R.string.aura_steam_session_failed
            }
            Toast.makeText(
                activity,
                messageRes,
                Toast.LENGTH_LONG,
            ).show()
            activity.exitGame()
        }
    }
}
