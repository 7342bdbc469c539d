/*
 * Waits for the sync job, then reloads local profiles only if it is still the view model's current
 * sync job.
 */
package aura.obfuscated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class SyncJobWaiter(private val job: Job?, private val viewModel: AppViewModel) {
    /**
     * 等待同步完成；若该任务仍是当前的同步任务，则刷新本地资料。
     */
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        this.job?.join()
        if (this.viewModel.syncJob === this.job) {
            this.viewModel.app.sessionManager.reloadLocalProfiles()
        }
    }
}
