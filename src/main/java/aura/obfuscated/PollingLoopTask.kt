package aura.obfuscated

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class PollingLoopTask(private val viewModel: AppViewModel) {
    /**
     * Ticks every 30 seconds and books the accrued session time, measured on
     * the monotonic clock. When the loop ends with an exception, the leftover
     * since the last tick is booked before rethrowing.
     */
    suspend fun runSuspend(trace: RunningGameSession?) {
        if (trace == null || !IdUtils.isOversized(trace.gameId) || trace.background || trace.closing) return
        val ref = Ref.LongRef()
        ref.element = SystemClock.elapsedRealtime()
        try {
            while (true) {
                delay(30_000L)
                wait(ref, viewModel, trace)
            }
        } finally {
            // NonCancellable lets the final booking suspend after cancellation, which is how this
            // endless loop normally ends.
            withContext(NonCancellable) { CleanupResultTask(ref, viewModel, trace).runSuspend() }
        }
    }

    companion object {
        suspend fun wait(ref: Ref.LongRef, viewModel: AppViewModel, trace: RunningGameSession) {
            val now = SystemClock.elapsedRealtime()
            // Whole seconds only: 45,700 ms since the checkpoint books 45.
            val elapsed = (now - ref.element) / 1000L
            if (elapsed <= 0L) return
            try {
                withContext(Dispatchers.IO) {
                    viewModel.repository.addPlayTime(trace.gameId, elapsed)
                }
            } catch (t: CancellationException) {
                throw t
            } catch (_: Exception) {
            }
            // Advances by booked seconds only, so the 700 ms remainder carries to the next tick.
            // Also advances when addPlayTime failed, so that time is dropped, not retried.
            ref.element += elapsed * 1_000L
        }
    }
}
