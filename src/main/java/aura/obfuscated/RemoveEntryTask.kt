package aura.obfuscated

import com.winlator.core.RuntimeLaunchDiagnostics

internal class RemoveEntryTask(
    private val offer: GameUpdateOffer,
    private val viewModel: AppViewModel,
) {
    /**
     * Removes the offered game and drops the offer from the update cache,
     * only if the id matches the offer's owner and the offer is still cached.
     */
    suspend fun runSuspend(id: Long) {
        check(id == offer.owner)
        check(viewModel.app.downloadMonitor.state.value.snapshot.offers.any { it.cacheKey() == offer.cacheKey() })
        // The active-runtime check and the switch to update mode share one lock, so other holders
        // of it see both or neither.
        synchronized(SyncLockProvider.instance.lock) {
            check(!RuntimeLaunchDiagnostics.isActive(viewModel.app))
            // The pending check keeps a repeated update from clearing its progress again.
            if (!viewModel.app.downloadManager.isUpdatePending(offer.game.id)) viewModel.app.downloadManager.startUpdate(offer.game.id)
        }
        viewModel.downloadController.removeGame(id, offer.game)
        // Runs only after removeGame returns; if that throws, the offer stays cached.
        viewModel.app.downloadMonitor.remove(offer.cacheKey())
    }
}
