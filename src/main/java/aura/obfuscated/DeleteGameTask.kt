/*
 * Deletes one game on the IO dispatcher and calls onDone only if the deletion throws nothing. Any
 * other exception sets operationError to a message chosen by whether a runtime is still active.
 * activeGameId is cleared however it ends.
 */
package aura.obfuscated

import com.winlator.core.RuntimeLaunchDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteGameTask(
    private val onDone: () -> Unit,
    private val viewModel: AppViewModel,
    private val game: Game,
    private val gameId: Long,
) {
    suspend fun runSuspend() {
        try {
            withContext(Dispatchers.IO) { DeleteGameAction(viewModel, game, gameId).invoke(this) }
            onDone()
        } catch (err: CancellationException) {
            // Rethrown before the generic handler so a cancelled deletion propagates and is not
            // reported as an error.
            throw err
        } catch (err: Exception) {
            viewModel.operationError.value = if (RuntimeLaunchDiagnostics.isActive(viewModel.app)) "请先退出正在运行的游戏，再删除游戏" else "删除未完成，请重试。可能仍有部分本机文件需要清理。"
        } finally {
            viewModel.activeGameId.value = null
        }
    }
}
