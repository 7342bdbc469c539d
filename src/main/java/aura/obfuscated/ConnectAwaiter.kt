/*
 * Connects the session's client, then suspends until connectSignal completes, so the caller
 * resumes only once the connection is signalled.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope

/** 连接客户端并等待连接信号。 */
private class ConnectAwaiter(
    private val session: SteamGateway,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope): Unit {
        session.client.connect()
        session.connectSignal.await()
    }
}
