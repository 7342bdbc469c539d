package aura.obfuscated

import androidx.compose.runtime.ProduceStateScope

class ResultUpdater(
    private val game: GameItem,
    private val scope: ProduceStateScope<LibraryDetailInfo>,
    private val viewModel: AppViewModel,
    private val fetchDetails: Boolean,
) {
    suspend fun startWith() {
        val id = game.resolveSteamAppId()
        // With no Steam app id, store stays null but storeLoading still clears, so loading ends
        // either way.
        val value = if (id == null) {
            null
        } else {
            runSuspendOrNull { ResultFetcher(viewModel, id.toInt(), fetchDetails).invoke() }
        }
        val state = scope.value
        scope.value = state.copy(store = value, storeLoading = false)
    }
}
