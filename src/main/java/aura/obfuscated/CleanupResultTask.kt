/*
 * Runs one PollingLoopTask.wait booking pass and turns its outcome into a Result, so any Throwable
 * thrown comes back as a failure instead of propagating.
 */
package aura.obfuscated

import kotlin.jvm.internal.Ref

class CleanupResultTask(
    private val ref: Ref.LongRef,
    private val viewModel: AppViewModel,
    private val trace: RunningGameSession,
) {
    /**
     * Book the time accrued since the last checkpoint.
     */
    suspend fun runSuspend(): Result<Unit> {
        return try {
            PollingLoopTask.wait(ref, viewModel, trace)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }
}
