package aura.obfuscated

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle

/**
 * Builds one launcher tile per list index, deriving its size, focus and callbacks from shared
 * screen state.
 */
internal class LazyItemContent(
    private val games: List<Game>,
    private val baseSpacing: Float,
    private val maxTileHeight: Float,
    private val boxScope: BoxWithConstraintsScope,
    private val headerOffset: Float,
    private val selectedGame: Game,
    private val focusSelected: Boolean,
    private val selectedFocusRequester: FocusRequester,
    private val tileSpacing: Float,
    private val offsetState: State<Float>,
    private val selectionState: MutableState<LibraryDetailRequest?>,
    private val scrollIndex: MutableIntState,
    private val scrollOffset: MutableIntState,
    private val viewModel: GameDownloadViewModel,
    private val canNavigate: Boolean,
    private val actionsOffset: State<Lifecycle.State>,
    private val strings: AuraStrings,
    private val haptics: AuraFeedback?,
    private val view: View,
    private val anchorGame: Game,
    private val entranceState: State<Float>,
    private val listState: LazyListState,
    private val runningSession: State<RunningGameSession?>,
    private val boxedSelectedId: MutableState<Int?>,
    private val selectedGameState: MutableState<Game?>,
    private val integerState: State<Int?>,
    private val libraryAction: MutableState<String?>,
    private val libraryMessage: MutableState<Game?>,
) {
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        val game = games[index]
        val focusRequester = remember(game.id) { FocusRequester() }
        // A session belongs to this tile only when it matches the game id, is backgrounded and is
        // not quitting.
        val currentSession = runningSession.value?.takeIf {
            it.gameId == game.id &&
                it.background &&
                !it.closing
        }
        // With a backgrounded session the actions take three spacing units instead of two.
        val actionsHeight =
            baseSpacing.dp * if (currentSession != null) {
                3
            } else {
                2
            }
        // Space left after 22dp, header, actions and 8dp, floored at 1dp, scaled and capped. E.g.
        // maxHeight 400, header 40, spacing 20, no session: 290dp × 1.7450424 ≈ 506dp, then
        // limited to maxTileHeight.
        val tileHeight =
            minOf(
                maxTileHeight.dp,
                (boxScope.maxHeight - 22.dp - headerOffset.dp - actionsHeight - 8.dp)
                    .coerceAtLeast(1.dp) * 1.7450424f,
            )

        val isSelected = game.id == selectedGame.id
        val selectedGameId = boxedSelectedId.value

        val isBoxedSelected = selectedGameId != null && selectedGameId == game.id
        val activeSession = runningSession.value
        // Tiles take input only while selectedGameState and integerState are null and no session
        // is quitting.
        val isInteractive =
            selectedGameState.value == null &&
                integerState.value == null &&
                (activeSession == null || !activeSession.closing)
        val isBackgrounded = currentSession != null
        // The shared requester goes to the selected tile only when focusSelected is true; other
        // tiles use their own, recreated when the game id changes.
        val requester = if (focusSelected && isSelected) selectedFocusRequester else focusRequester
        // The remember keys decide when handlers are rebuilt; boxedSelectedId, libraryAction and
        // libraryMessage are not keys, so each handler keeps the instances it was first built
        // with.
        val onAuthRequired =
            remember(focusSelected, selectionState, scrollIndex, scrollOffset, game) {
                ItemActionHandler(
                    focusSelected,
                    game,
                    selectionState,
                    boxedSelectedId,
                    scrollIndex,
                    scrollOffset,
                )
            }
        val onLaunchClicked =
            remember(
                selectionState,
                scrollIndex,
                scrollOffset,
                viewModel,
                canNavigate,
                actionsOffset,
                strings,
                haptics,
                view,
                game,
            ) {
                LifecycleActionHandler(
                    game,
                    viewModel,
                    selectionState,
                    boxedSelectedId,
                    scrollIndex,
                    scrollOffset,
                    canNavigate,
                    strings,
                    haptics,
                    view,
                    actionsOffset,
                    libraryAction,
                    libraryMessage,
                )
            }
        val onImportRequested =
            remember(selectionState, anchorGame, viewModel, game) {
                DismissHandler(game, anchorGame, viewModel, selectionState, boxedSelectedId)
            }
        // Without keys this handler is created once and kept across recompositions.
        val onOpenGamePressed =
            remember { SelectionResetter(boxedSelectedId) }
        // Rebuilt whenever this tile's backgrounded session or the view model changes.
        val onLaunchVk =
            remember(currentSession, viewModel) { ClickHandler(currentSession, viewModel) }
        val onGameSelected =
            remember(viewModel, game) { SelectedGameUpdater(viewModel, game, selectedGameState) }
        val focusedTileScale =
            Modifier.consoleEntranceModifier(
                entranceState,
                remember(index, listState) { ItemPositionProvider(index, listState) },
            )
        LauncherGameTile(
            game,
            isSelected,
            isBoxedSelected,
            isInteractive,
            isBackgrounded,
            requester,
            baseSpacing,
            tileSpacing,
            maxTileHeight,
            tileHeight.value,
            offsetState,
            onAuthRequired,
            onLaunchClicked,
            onImportRequested,
            onOpenGamePressed,
            onLaunchVk,
            onGameSelected,
            focusedTileScale,
        )
    }
}
