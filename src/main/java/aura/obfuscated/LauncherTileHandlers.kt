package aura.obfuscated

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Opens the tile's action panel; a detail request still pending is dropped. */
internal class ItemActionHandler(
    private val focusSelected: Boolean,
    private val game: Game,
    private val detailRequest: MutableState<LibraryDetailRequest?>,
    private val openPanelId: MutableState<Int?>,
    private val panelIndex: MutableIntState,
    private val panelScroll: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (openPanelId.value == game.id) return
        detailRequest.value = null
        openPanelId.value = game.id
        // A newly opened panel starts at its first action unless the selected tile keeps focus.
        if (!focusSelected) {
            panelIndex.intValue = 0
            panelScroll.intValue = 0
        }
    }
}

/** Quits the backgrounded session; the game's activity sees it closing and finishes. */
internal class ClickHandler(
    private val session: RunningGameSession?,
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        session?.let { viewModel.app.wineController.sessionManager.tryMarkClosing(it.gameId, it.launchId) }
    }
}

/** Asks to delete the game; only a game with files on this device can be. */
internal class SelectedGameUpdater(
    private val viewModel: AppViewModel,
    private val game: Game,
    private val deleteRequest: MutableState<Game?>,
) : () -> Unit {
    override fun invoke() {
        if (game.isLocal || viewModel.isInstalled(game)) deleteRequest.value = game
    }
}

/** The tile's rank among the visible ones, for the staggered entrance. */
internal class ItemPositionProvider(
    private val index: Int,
    private val listState: LazyListState,
) : () -> Int {
    override fun invoke(): Int = index - listState.firstVisibleItemIndex
}
