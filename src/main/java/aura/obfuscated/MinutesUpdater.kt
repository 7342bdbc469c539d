package aura.obfuscated

import androidx.compose.runtime.ProduceStateScope

class MinutesUpdater(
    private val game: GameItem,
    private val viewModel: AppViewModel,
    private val scope: ProduceStateScope<LibraryDetailInfo>,
) {
    suspend fun startWith() {
        val result = if (game.isInvalidId) {
            val record = viewModel.repository.findGame(game.id)
            // stored value is in seconds, shown in minutes
            record?.let { stats ->
                stats.playedSeconds / 60L
            }
        } else {
            runSuspendOrNull { FetchFallbackSizeLambda(viewModel, game).invoke() }
        }
        // The state is read after the lookup, so fields other loaders set meanwhile are kept.
        // timeLoading clears even when minutes is null.
        val state = scope.value
        scope.value = state.copy(minutes = result, timeLoading = false)
    }
}
