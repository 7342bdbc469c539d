/*
 * Waits for an optional prior job, runs block, then starts a Steam session only if pairingState is
 * then an InstallState.
 */
package aura.obfuscated

import kotlinx.coroutines.Job

class JobAwaitTask(
    private val job: Job?,
    private val block: suspend () -> Unit,
    private val viewModel: AppViewModel,
) {
    suspend fun runSuspend() {
        job?.join()
        block()
        if (viewModel.pairingState.value is ListState.InstallState) viewModel.startSteamSession()
    }
}
