/*
 * Syncs downloads for one game, then passes its update offer to onUpdate or sets a message
 * resource.
 */
package aura.obfuscated

import androidx.compose.runtime.MutableState
import dev.aura.console.R
import kotlinx.coroutines.CoroutineScope

internal class UpdateCheckLambda(
    private val app: AppViewModel,
    private val game: GameItem,
    private val onUpdate: (GameUpdateOffer) -> Unit,
    private val messageRes: MutableState<Int?>,
    private val checking: MutableState<Boolean>,
) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        try {
            val synced = app.app.downloadMonitor.syncDownloads(true, game)
            val updates = app.app.downloadMonitor.state.value
            val offer = updates.snapshot.offers.firstOrNull {
                // A match needs the same game id and an owner equal to the signed-in id; when
                // signed out, nothing matches.
                val selected = app.pairingState.value as? PairingState.SignedIn
                it.game.id == game.id && selected != null && it.owner == selected.id
            }
            if (offer != null) {
                onUpdate(offer)
            } else {
                // Failure is reported if the sync returned false or the state has an error.
                messageRes.value = if (synced && !updates.error) {
                    R.string.aura_no_updates_available
                } else {
                    R.string.aura_game_update_check_failed
                }
            }
        } finally {
            // Cleared even when the sync throws.
            checking.value = false
        }
    }
}
