package aura.obfuscated

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Prunes the monitor state on the IO dispatcher each time a value arrives, ignoring failures. */
class CacheClearCollector(
    private val viewModel: GameDownloadViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        withContext(Dispatchers.IO) {
            // The emitted value is ignored, and any pruning exception is swallowed, so collection
            // keeps going.
            runCatching { viewModel.app.downloadMonitor.pruneState() }
        }
    }
}
