/*
 * Clears a game's files asynchronously, throwing IllegalStateException while runtime diagnostics
 * report an active launch. A game flagged with an invalid id is cleared directly. Any other game
 * is cleared inside the controller's runExclusive, keyed by the given uid and the game's own id.
 */
package aura.obfuscated

import com.winlator.core.RuntimeLaunchDiagnostics
import kotlinx.coroutines.CoroutineScope

/** Deletes a game's files, refusing while a game is running. */
class DeleteGameAction(
    private val viewModel: GameDownloadViewModel,
    private val game: Game,
    private val gameId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (RuntimeLaunchDiagnostics.isActive(viewModel.app)) {
            throw IllegalStateException("请先退出正在运行的游戏，再删除游戏")
        }
        if (game.isInvalidId) {
            viewModel.app.downloadManager.clearGameFilesAsync(game.id)
        } else {
            viewModel.downloadController.runExclusive(
                uid = gameId,
                gameId = game.id,
            ) {
                viewModel.app.downloadManager.clearGameFilesAsync(game.id)
            }
        }
    }
}
