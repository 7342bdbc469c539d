/*
 * Shows a game library as either a Steam list or a local import list, chosen by localMode. In
 * local mode it first reads the import scan state and, while an archive asks for a password, shows
 * only the password page. Otherwise ConsoleOverlayLayout stacks a header over the content. The
 * header holds search, a title with the game count, the folder and category controls, and import
 * progress or a search error. The content is an empty-state column when no game is selected, or
 * else a six-column grid of tiles. Focus is shared through firstGameRequester, which is attached
 * only while the page is active.
 */
package aura.obfuscated

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.R

/**
 * selectedLibraryGameId marks the game whose detail is open, and that tile is drawn hidden;
 * onGameLongPress is called when a tile takes focus, not on a press.
 */
@Composable
fun LibraryBrowserPage(
    snapshot: ConsolePageSnapshot,
    viewModel: GameDownloadViewModel,
    state: LazyGridState,
    padding: PaddingValues,
    firstGameRequester: FocusRequester,
    selectedLibraryGameId: Int?,
    onSearchInputChange: (String) -> Unit,
    onSearch: () -> Unit,
    onAllGamesChange: (Boolean) -> Unit,
    onGameLongPress: (Int) -> Unit,
    onGameDetails: (SelectedGameDetail) -> Unit,
    localMode: Boolean = false,
    onChooseLocalFolder: () -> Unit = {},
) {
    val strings = rememberAppStrings()
    // The password check only runs in local mode, so the Steam page never collects scanState.
    if (localMode) {
        val importState by viewModel.scanState.collectAsStateWithLifecycle()
        // A non-null request from requiredPassword replaces the whole page with the password
        // prompt; submit and cancel go straight to the view model.
        importState.requiredPassword()?.let { archive ->
            LocalArchivePasswordPage(
                request = archive,
                onSubmit = viewModel::submitLocalArchivePassword,
                onCancel = viewModel::cancelImport,
                modifier = Modifier.padding(padding),
            )
            // Returning here skips the sync effect and all layout for this pass, and the page
            // composes again when scanState changes.
            return
        }
    }
    // The Steam library syncs once each time the page is opened.
    LaunchedEffect(localMode) { if (!localMode) viewModel.syncSteamLibrary() }
    // When the page is inactive, text edits and tile focus and click callbacks are dropped, and no
    // focus requester is attached anywhere.
    val active = LocalPageActive.current
    // phase is passed to every tile as its glow value.
    val phase = rememberLauncherFloatPhase(active)
    ConsoleOverlayLayout(modifier = Modifier.fillMaxSize(), top = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = padding.calculateTopPadding()),
            horizontalAlignment = Alignment.Start,
        ) {
            // The trailing icon calls onSearch only and does not clear the text itself.
            if (snapshot.isSearchEnabled) {
                val searchSource = rememberFeedbackInteractions()
                OutlinedTextField(
                    value = snapshot.searchInput,
                    onValueChange = { if (active) { onSearchInputChange(it) } },
                    modifier = Modifier.padding(horizontal = 32.dp).fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text(strings.get(R.string.aura_search_this_game_list)) },
                    interactionSource = searchSource,
                    trailingIcon = {
                        FeedbackIconButton(
                            onClick = onSearch,
                            content = { Icon(imageVector = Icons.Rounded.Close, contentDescription = strings.get(R.string.aura_close_search)) },
                        )
                    },
                )
            }
            Row(
                // Swallows taps on the header row.
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).pointerInput(Unit) { detectTapGestures(onTap = {}) }.padding(horizontal = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    strings.get(if (localMode) R.string.aura_local_library else R.string.aura_steam_library_2),
                    color = AuraColors.mutedText(),
                    fontSize = 11.sp,
                    letterSpacing = 2.sp,
                    style = AuraColors.labelStyle(),
                )
                // The count is the size of the filtered list, so with twelve games listed it reads
                // "  /  12".
                Text("  /  ${snapshot.selectedGames.size}", color = AuraColors.mutedText(), fontSize = 11.sp, style = AuraColors.labelStyle())
                Spacer(modifier = Modifier.weight(1f))
                // The folder button is disabled during a sync or scan, so a second import cannot
                // start while one runs.
                if (localMode) FeedbackTextButton(
                    onClick = onChooseLocalFolder,
                    enabled = !snapshot.isSyncing,
                    content = { Text(strings.get(R.string.aura_local_choose_folder), color = AuraColors.accent(), fontSize = 12.sp) },
                )
                LibraryCategorySelector(snapshot.isAllGamesSelected, onAllGamesChange, localInstalled = localMode)
            }
            // Local mode always shows import progress here, and the search error appears only in
            // Steam mode.
            if (localMode) LocalImportProgress(viewModel) else snapshot.searchError?.let {
                Text(
                    strings.localize(it),
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp,
                )
            }
        }
    }, content = { innerPadding ->
        val gridTop = innerPadding.calculateTopPadding() + 28.dp
        val gridBottom = padding.calculateBottomPadding() + 28.dp
        if (snapshot.selectedGame == null) {
            // The empty state is chosen by selectedGame being null, not by the list being empty;
            // its top padding leaves out the grid's extra 28 dp.
            Column(
                modifier = Modifier.fillMaxSize().padding(top = innerPadding.calculateTopPadding(), bottom = padding.calculateBottomPadding()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A spinner shows while syncing, otherwise a static gamepad icon.
                if (snapshot.isSyncing) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = AuraColors.accent())
                } else {
                    Icon(imageVector = Icons.Rounded.SportsEsports, contentDescription = null, modifier = Modifier.size(40.dp), tint = AuraColors.mutedText())
                }
                // The first matching case wins, so a local scan shows the scanning text even with
                // a search typed, and the local-empty text needs both no games and a blank search.
                Text(
                    modifier = Modifier.padding(16.dp),
                    text = strings.get(
                        if (localMode && snapshot.isSyncing) R.string.aura_local_scanning
                        else if (localMode && snapshot.selectedGames.isEmpty() && snapshot.searchInput.isBlank()) R.string.aura_local_library_empty
                        else if (snapshot.isSyncing) R.string.aura_syncing_your_games
                        else if (snapshot.searchInput.isNotBlank()) R.string.aura_no_matching_games
                        else if (snapshot.isAllGamesSelected) R.string.aura_no_downloaded_games_yet else R.string.aura_no_games_to_show_in_your_steam
                    ),
                    fontSize = 20.sp,
                    color = AuraColors.primaryText(),
                )
                // The local hint is checked before the syncing case, so a local scan with a blank
                // search shows the local hint, not the sync notice.
                Text(
                    strings.get(
                        if (localMode && snapshot.searchInput.isBlank()) R.string.aura_local_library_hint
                        else if (snapshot.isSyncing) R.string.aura_the_first_sync_may_take_a_little
                        else if (snapshot.searchInput.isNotBlank()) R.string.aura_try_another_name_or_clear_the_search
                        else if (snapshot.isAllGamesSelected) R.string.aura_select_all_to_browse_your_steam_library
                        else R.string.aura_this_page_syncs_when_opened_you_can
                    ),
                    color = AuraColors.mutedText(),
                    fontSize = 12.sp,
                )
                // The action follows the same order as the label below: clear a typed search and
                // rerun it, then leave the all-games filter, then choose a local folder, else
                // resync Steam.
                FeedbackTextButton(
                    onClick = {
                        when {
                            // The input is cleared before onSearch runs so that the search uses
                            // the empty text.
                            snapshot.searchInput.isNotBlank() -> {
                                onSearchInputChange("")
                                onSearch()
                            }
                            snapshot.isAllGamesSelected -> onAllGamesChange(false)
                            localMode -> onChooseLocalFolder()
                            else -> viewModel.syncSteamLibrary()
                        }
                    },
                    modifier = (if (active) Modifier.focusRequester(firstGameRequester) else Modifier),
                    enabled = !snapshot.isSyncing,
                    content = { Text(strings.get(if (snapshot.searchInput.isNotBlank()) R.string.aura_clear_search else if (snapshot.isAllGamesSelected) R.string.aura_view_all else if (localMode) R.string.aura_local_choose_folder else R.string.aura_reload)) },
                )
            }
        } else {
            // Density turns the dp paddings into the pixel values that BringIntoViewSpec works in.
            val density = LocalDensity.current
            // Keeps items brought into view clear of the grid's top and bottom content padding.
            val bringIntoViewSpec = remember(gridTop, gridBottom, density) {
                val topPx = with(density) { gridTop.toPx() }
                val bottomPx = with(density) { gridBottom.toPx() }
                object : BringIntoViewSpec {
                    /**
                     * With topPx 100, bottomPx 100 and containerSize 1000, the visible band is 100
                     * to 900. An item at 50 with size 200 returns -50 and moves to the top edge.
                     * One at 800 with size 200 returns 100. One at 300 with size 200 returns 0 and
                     * does not move.
                     */
                    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                        // When the container is smaller than both paddings, this keeps the band
                        // from ending above its start, so its height is never negative.
                        val visibleEnd = (containerSize - bottomPx).coerceAtLeast(topPx)
                        // An item taller than the band is aligned to its top edge, so its start
                        // stays in view rather than its end.
                        if (offset < topPx || size > visibleEnd - topPx) {
                            return offset - topPx
                        }
                        val end = offset + size
                        return if (end > visibleEnd) end - visibleEnd else 0f
                    }
                }
            }
            // Only this grid gets the custom spec, so focus moves inside it scroll by these rules.
            CompositionLocalProvider(LocalBringIntoViewSpec provides bringIntoViewSpec) {
                // focusGroup makes the tiles act as one group for focus moves, and the fixed 6
                // columns are what the first-row check below relies on.
                LazyVerticalGrid(
                    modifier = Modifier.fillMaxSize().focusGroup(),
                    state = state,
                    columns = GridCells.Fixed(6),
                    contentPadding = PaddingValues(start = 32.dp, end = 32.dp, top = gridTop, bottom = gridBottom),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys are game ids, so each tile's state follows its game when the list is
                    // filtered or reordered; ids must be unique because lazy grids reject
                    // duplicate keys.
                    itemsIndexed(
                        items = snapshot.selectedGames,
                        key = { _, game -> game.id },
                    ) { index, game ->
                        val isCurrent = game.id == snapshot.selectedGame.id
                        // The installed check runs for each tile each time that tile composes.
                        val isCached = viewModel.isInstalled(game)
                        val isDetailVisible = game.id == selectedLibraryGameId
                        // With six fixed columns, indexes 0 to 5 form the top row; index 6 starts
                        // the second row.
                        val isFirstRow = index < 6
                        // Only the snapshot's selected game gets firstGameRequester, and only
                        // while active, so focus requests land on that tile.
                        LibraryGameTile(
                            game = game,
                            selected = isCurrent,
                            installed = isCached,
                            hidden = isDetailVisible,
                            glow = phase,
                            onFocus = { if (active) onGameLongPress(game.id) },
                            onClick = { detail -> if (active) onGameDetails(detail) },
                            modifier = Modifier.fillMaxWidth().then(if (active && game.id == snapshot.selectedGame.id) Modifier.focusRequester(firstGameRequester) else Modifier),
                            cancelUp = isFirstRow,
                        )
                    }
                }
            }
        }
    })
}
