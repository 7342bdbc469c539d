/*
 * Rescans the repository on the IO dispatcher for each emitted value, but only when the value is
 * null and runtime diagnostics report nothing active.
 */
package aura.obfuscated

import com.winlator.core.RuntimeLaunchDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Syncs installed games on the IO dispatcher whenever no game session is running. */
class ActiveCheckCollector(
    private val viewModel: GameDownloadViewModel,
) : FlowCollector<RunningGameSession?> {
    override suspend fun emit(value: RunningGameSession?) {
        handleIfIdle(value)
    }

    private suspend fun handleIfIdle(session: RunningGameSession?) {
        if (session == null && !RuntimeLaunchDiagnostics.isActive(viewModel.app)) {
            withContext(Dispatchers.IO) {
                // runCatching swallows any rescan failure, so the collecting flow keeps running.
                runCatching { viewModel.repository.rescan() }
            }
        }
    }
}
