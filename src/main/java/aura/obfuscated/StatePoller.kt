/*
 * Once a second, while the scope is active, recomputes the seconds left until deadline and writes
 * them into the current Qr, Guard or Waiting state. Any other state is left unchanged.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** 驱动 Qr/Guard/Waiting 三种状态的倒计时显示，每秒重新测量距截止时间的剩余时间。 */
internal class StatePoller(
    private val session: SteamGateway,
    private val deadline: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        while (p1.isActive) {
            val seconds = deadline.toRemainingSeconds()
            // update applies the change to whatever state is current, so a state set elsewhere,
            // such as Guard from the code prompt, is kept and only its countdown changes.
            session.stateFlow.update {
                when (it) {
                    is PairingState.Qr -> it.copy(remainingSeconds = seconds)
                    is PairingState.Guard -> it.copy(remainingSeconds = seconds)
                    is PairingState.Waiting -> it.copy(remainingSeconds = seconds)
                    else -> it
                }
            }
            // The loop ends only on cancellation, because isActive is checked between ticks.
            delay(1_000)
        }
    }
}
