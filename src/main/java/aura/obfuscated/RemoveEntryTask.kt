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
        check(viewModel.app.updateCache.stateFlow.value.snapshot.offers.any { it.cacheKey == offer.cacheKey })
        // The active-runtime check and the removedIds insert share one lock, so other holders of
        // it see both or neither.
        synchronized(SyncLockProvider.instance.lock) {
            check(!RuntimeLaunchDiagnostics.isActive(viewModel.app))
            // The contains check keeps duplicates out of removedIds.
            if (!viewModel.app.removedIds.contains(offer.game.id)) viewModel.app.removedIds.add(offer.game.id)
        }
        downloadControllerOf(viewModel).removeGame(id, offer.game)
        // Runs only after removeGame returns; if that throws, the offer stays cached.
        viewModel.app.updateCache.remove(offer.cacheKey)
    }
}
