/*
 * Builds the content of one game tile in a lazy launcher list. For each index it works out the
 * running session, the tile height, the selection and interactive flags and the focus requester.
 * It then hands LauncherGameTile a set of remembered handler objects that share the same
 * MutableState holders (detailRequest, openPanelId, deleteRequest, message, launchRequest) with
 * the rest of the screen. A tile therefore changes screen state only through those shared holders.
 */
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
    private val floatPhase: State<Float>,
    private val detailRequest: MutableState<LibraryDetailRequest?>,
    private val panelIndex: MutableIntState,
    private val panelScroll: MutableIntState,
    private val viewModel: GameDownloadViewModel,
    private val canNavigate: Boolean,
    private val lifecycleState: State<Lifecycle.State>,
    private val strings: AuraStrings,
    private val haptics: AuraFeedback?,
    private val view: View,
    private val anchorGame: Game,
    private val entranceState: State<Float>,
    private val listState: LazyListState,
    private val runningSession: State<RunningGameSession?>,
    private val openPanelId: MutableState<Int?>,
    private val deleteRequest: MutableState<Game?>,
    private val launchingId: State<Int?>,
    private val message: MutableState<String?>,
    private val launchRequest: MutableState<Game?>,
) {
    /**
     * Called once per visible index; an index outside games throws from the list lookup.
     */
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        val game = games[index]
        // Keyed on game.id, so a tile keeps its own requester across recompositions and gets a new
        // one only when another game is bound at that index.
        val focusRequester = remember(game.id) { FocusRequester() }
        // A session counts for this tile only when it belongs to this game, runs in the background
        // and is not closing; a session that is quitting leaves currentSession null.
        val currentSession = runningSession.value?.takeIf {
            it.gameId == game.id &&
                it.background &&
                !it.closing
        }
        // A backgrounded session adds a third baseSpacing row to the reserved action height; with
        // baseSpacing 40 that is 120 dp instead of 80 dp.
        val actionsHeight =
            baseSpacing.dp * if (currentSession != null) {
                3
            } else {
                2
            }
        // Example: maxHeight 400 dp, headerOffset 50 and actions 80 dp leave 400-22-50-80-8 = 240
        // dp, times 1.7450424 ≈ 418.8 dp, then capped at maxTileHeight; the coerce keeps the
        // factor from ever multiplying zero or a negative height.
        val tileHeight =
            minOf(
                maxTileHeight.dp,
                (boxScope.maxHeight - 22.dp - headerOffset.dp - actionsHeight - 8.dp)
                    .coerceAtLeast(1.dp) * 1.7450424f,
            )

        // Selection is matched by id, not by object identity, so a reloaded Game instance with the
        // same id still shows as selected.
        val isSelected = game.id == selectedGame.id
        val openId = openPanelId.value

        // Only one tile can show its panel at a time, because openPanelId holds a single id.
        val isPanelOpen = openId != null && openId == game.id
        val activeSession = runningSession.value
        // Tiles take input only while deleteRequest and launchingId are null and no session
        // is quitting.
        val isInteractive =
            deleteRequest.value == null &&
                launchingId.value == null &&
                (activeSession == null || !activeSession.closing)
        val isBackgrounded = currentSession != null
        // The selected tile uses the shared selectedFocusRequester passed in only while
        // focusSelected is true; every other tile uses its own remembered requester.
        val requester = if (focusSelected && isSelected) selectedFocusRequester else focusRequester
        // The remember keys decide when handlers are rebuilt; openPanelId, message and
        // launchRequest are not keys, so each handler keeps the instances it was first built
        // with.
        val onOpenPanel =
            remember(focusSelected, detailRequest, panelIndex, panelScroll, game) {
                ItemActionHandler(
                    focusSelected,
                    game,
                    detailRequest,
                    openPanelId,
                    panelIndex,
                    panelScroll,
                )
            }
        val onPlay =
            remember(
                detailRequest,
                panelIndex,
                panelScroll,
                viewModel,
                canNavigate,
                lifecycleState,
                strings,
                haptics,
                view,
                game,
            ) {
                LifecycleActionHandler(
                    game,
                    viewModel,
                    detailRequest,
                    openPanelId,
                    panelIndex,
                    panelScroll,
                    canNavigate,
                    strings,
                    haptics,
                    view,
                    lifecycleState,
                    message,
                    launchRequest,
                )
            }
        val onManage =
            remember(detailRequest, anchorGame, viewModel, game) {
                DismissHandler(game, anchorGame, viewModel, detailRequest, openPanelId)
            }
        // Built without keys, so the same SelectionResetter stays with this item for as long as it
        // is composed.
        val onClosePanel =
            remember { SelectionResetter(openPanelId) }
        // Keyed on currentSession, so the quit handler is rebuilt whenever the matching background
        // session appears, changes or goes away.
        val onQuit =
            remember(currentSession, viewModel) { ClickHandler(currentSession, viewModel) }
        val onDelete =
            remember(viewModel, game) { SelectedGameUpdater(viewModel, game, deleteRequest) }
        // The position provider is keyed on index and listState, so a tile moved to another index
        // gets a provider for its new slot.
        val entranceModifier =
            Modifier.consoleEntranceModifier(
                entranceState,
                remember(index, listState) { ItemPositionProvider(index, listState) },
            )
        // tileHeight is passed as a raw Float in dp units, alongside the unconverted baseSpacing,
        // tileSpacing and maxTileHeight values.
        LauncherGameTile(
            game,
            isSelected,
            isPanelOpen,
            isInteractive,
            isBackgrounded,
            requester,
            baseSpacing,
            tileSpacing,
            maxTileHeight,
            tileHeight.value,
            floatPhase,
            onOpenPanel,
            onPlay,
            onManage,
            onClosePanel,
            onQuit,
            onDelete,
            entranceModifier,
        )
    }
}
