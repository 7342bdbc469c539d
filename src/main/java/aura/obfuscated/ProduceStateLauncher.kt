/*
 * Starts three loaders at once on the caller's coroutine scope, all writing into one shared
 * produceState value; the minutes and store loaders each copy the current value and set only their
 * own fields.
 */
package aura.obfuscated

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProduceStateLauncher(
    private val localOnly: Boolean,
    private val game: GameItem,
    private val scope: ProduceStateScope<LibraryDetailInfo>,
    private val viewModel: AppViewModel,
    private val fetchDetails: Boolean,
) {
    fun startWith(coroutineScope: CoroutineScope) {
        // None of the launches is awaited, so startWith returns at once and results can arrive in
        // any order.
        coroutineScope.launch {
            ProduceStateLambda(localOnly, game, scope, viewModel).invokeWithScope(this)
        }
        coroutineScope.launch {
            MinutesUpdater(game, viewModel, scope).startWith()
        }
        coroutineScope.launch {
            ResultUpdater(game, scope, viewModel, fetchDetails).startWith()
        }
    }
}
