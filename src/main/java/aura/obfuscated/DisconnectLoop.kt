/*
 * Calls disconnect only if isDisconnected is false, waits for disconnectSignal, then polls
 * isDisconnected every 25 ms until it is true.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 断开客户端，等待断开信号，再轮询直到客户端报告已断开。 */
private class DisconnectLoop(
    private val session: SteamGateway,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope): Unit {
        if (!session.client.isDisconnected) session.client.disconnect()
        session.disconnectSignal.await()
        // 等待客户端真正报出 isDisconnected=true。
        while (!session.client.isDisconnected) {
            // The polling has no limit. It ends only when isDisconnected turns true or the
            // coroutine is cancelled, which delay observes.
            delay(25)
        }
    }
}
