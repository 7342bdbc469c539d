/*
 * Syncs the library through the session manager and reports the result in the view model's status
 * message. Success, timeout and other failures each get their own text.
 */
package aura.obfuscated

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException

internal class FetchStatusCoroutine(private val viewModel: AppViewModel) {
    /**
     * 从 Steam 更新资料，并按结果设置状态提示；结束时清除忙碌状态。
     */
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        try {
            try {
                this.viewModel.app.sessionManager.syncLibrary()
                this.viewModel.statusMessage.value = "Steam 资料已更新"
            } catch (timeout: TimeoutCancellationException) {
                this.viewModel.statusMessage.value = "Steam 资料请求超时，请稍后重试"
            } catch (cancel: CancellationException) {
                // Plain cancellation is rethrown so the coroutine stops. The timeout catch comes
                // first because the timeout is itself a cancellation subtype.
                throw cancel
            } catch (ex: Exception) {
                this.viewModel.statusMessage.value = "暂时无法连接 Steam，已保留本机资料"
            }
        } finally {
            // Runs on every exit, including cancellation, so busy is reset.
            this.viewModel.busy.value = false
        }
    }

}
