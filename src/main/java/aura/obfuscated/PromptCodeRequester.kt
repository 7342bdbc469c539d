/*
 * Asks for a Steam Guard code by publishing a Guard state with a hint and the remaining seconds.
 * It then suspends on a CompletableFuture kept in session.pendingFuture until something completes
 * that future with the code.
 */
package aura.obfuscated

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

/**
 * 向用户请求 Steam Guard 验证码：展示提示与剩余时间，并挂起直到用户提交验证码。
 */
internal class PromptCodeRequester(
    private val session: SteamGateway,
    private val deadline: Long,
) : suspend (AuthApprovalMethod, Boolean) -> String {
    override suspend fun invoke(method: AuthApprovalMethod, wasInvalid: Boolean): String {
        // A rejected code takes precedence over the method, so wasInvalid shows the retry hint
        // even for email codes.
        val hint = when {
            wasInvalid -> "验证码不正确，请重新输入"
            method == AuthApprovalMethod.EMAIL_CODE -> "输入 Steam 邮件中的验证码"
            else -> "输入 Steam Guard 验证码"
        }
        val future = CompletableFuture<String>()
        // The future is stored before the Guard state is published, so whoever reacts to that
        // state can already complete it.
        session.pendingFuture = future
        session.stateFlow.value = PairingState.Guard(hint, remainingSeconds = deadline.toRemainingSeconds())
        // finally also runs on cancellation, so an abandoned wait does not leave its future
        // behind.
        return try {
            future.await()
        } finally {
            // 仅当待处理的 future 仍是本次创建的那个时才清除。
            if (session.pendingFuture === future) session.pendingFuture = null
        }
    }
}
