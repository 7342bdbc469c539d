package aura.obfuscated

import kotlinx.coroutines.delay

/** Syncs downloads once when enabled, then again every day for as long as it runs. */
class DailyRefreshLoop(
    private val viewModel: GameDownloadViewModel,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(enabled: Boolean) {
        if (!enabled) {
            return
        }
        // Syncs immediately on start, without waiting a day first.
        viewModel.app.downloadMonitor.syncDownloads(force = false)
        // Never returns normally; only cancellation or an exception thrown by a sync ends the
        // loop.
        while (true) {
            // Wait one day between syncs
            delay(24 * 60 * 60 * 1000L)
            viewModel.app.downloadMonitor.syncDownloads(force = false)
        }
    }
}
