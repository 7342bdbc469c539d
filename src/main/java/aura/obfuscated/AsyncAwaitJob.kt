/*
 * Waits for a code event equal to the signed-in user ID. The wait starts before resetSignal is
 * called, so the collector is already subscribed when the reset runs.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first

/** 先开始等待与已登录用户 ID 相同的事件，重置信号后再等待该事件。 */
private class AsyncAwaitJob(
    private val session: SteamGateway,
    private val signedIn: PairingState.SignedIn,
) : suspend (CoroutineScope) -> Long {
    /**
     * UNDISPATCHED runs the block at once, up to its suspension inside first, before also calls
     * resetSignal.
     */
    override suspend fun invoke(p1: CoroutineScope): Long = p1.async(start = CoroutineStart.UNDISPATCHED) {
        session.codeEvents.first { it == signedIn.userId }
    }.also {
        session.resetSignal()
    }.await()
}
