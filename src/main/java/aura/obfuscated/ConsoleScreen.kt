/*
 * Builds the top-level console screen: a tab row over a page area, plus overlays for update
 * notices, game details, delete confirmation and the launcher. The current tab is an int saved
 * across recreation. The settings page travels as a route string that is parsed again on each
 * recomposition. The view model's flows feed the game list, downloads and update offers, and the
 * list is filtered here by search and by the downloaded-only switch before it goes into the page
 * snapshot. Tab taps, the pad's page buttons and Back all write the same destination state, and
 * openSettings picks 3 or 6 for settings routes.
 */
package aura.obfuscated

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The console: a bar of tabs over its pages. Destinations are 4 messages, 0 home, 5 the library
 * (Steam's or the local one), 3 settings and 6 the account, whose pages are [SettingsDestination] routes; Back returns home.
 */
@Composable
fun ConsoleScreen(viewModel: AppViewModel) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    // Saved, so a configuration change keeps the tab. The page switch shows 0, 4 and 5 directly;
    // 3, 6 and any other value fall into the settings branch.
    val destination = rememberSaveable { mutableIntStateOf(0) }
    var settingsRoute by rememberSaveable { mutableStateOf(SettingsDestination().toRoute()) }
    // The route is split only at its first colon. For example, "X:1:2" parses as page "X" with
    // argument "1:2", and a route with no colon gets an empty argument.
    val settings = settingsRoute.split(':', limit = 2).let { SettingsDestination.parse(it[0], it.getOrElse(1) { "" }) }
    // searchInput is the typed text. query changes only when the search is submitted, so typing
    // alone does not change the shown list.
    var searchInput by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var downloadedOnly by rememberSaveable { mutableStateOf(false) }
    val games by viewModel.libraryGames.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
    val error by viewModel.operationError.collectAsStateWithLifecycle()
    val pairing by viewModel.pairingState.collectAsStateWithLifecycle()
    val profile by viewModel.profile.collectAsStateWithLifecycle()
    val downloads by viewModel.downloadItems.collectAsStateWithLifecycle()
    val components by viewModel.app.componentUpdater.state.collectAsStateWithLifecycle()
    val gameUpdates by viewModel.app.downloadMonitor.state.collectAsStateWithLifecycle()
    // Both filters apply together, and name matching ignores case, so "port" matches "Portal".
    val shown = games.filter { (!downloadedOnly || viewModel.isInstalled(it)) && it.name.contains(query, ignoreCase = true) }
    // The library's current game follows focus.
    var currentGameId by rememberSaveable { mutableStateOf<Int?>(null) }
    // The current game is the last long-pressed one if it is still in the filtered list, else the
    // first shown game, else null when nothing is shown.
    val snapshot = ConsolePageSnapshot(destination.intValue, shown, shown.find { it.id == currentGameId } ?: shown.firstOrNull(), refreshing, error, searchInput, true, downloadedOnly)
    val launcher = rememberGameLauncher(viewModel)
    val scope = rememberCoroutineScope()
    // deleting and detail use remember, not rememberSaveable, so an open delete dialog or detail
    // panel is dropped when the activity is recreated.
    var deleting by remember { mutableStateOf<Game?>(null) }
    // The game whose details are open, from a library tile or the home.
    var detail by remember { mutableStateOf<LibraryDetailRequest?>(null) }
    // The id of the game an operation is running on; the delete dialog uses it to show that game
    // as busy.
    val busyId by viewModel.activeGameId.collectAsStateWithLifecycle()
    val libraryGrid = rememberLazyGridState()
    val source by viewModel.sourceType.collectAsStateWithLifecycle()
    // The chosen folder goes to the local import.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let(viewModel::importFromUri) }
    val firstGame = remember { FocusRequester() }
    // Setting the route and the tab together keeps the selected tab in line with the settings page
    // shown.
    fun openSettings(page: SettingsDestination) {
        settingsRoute = page.toRoute()
        destination.intValue = if (page.isAccount()) 6 else 3
    }
    // Keyed on strings, so the effect restarts when the strings object changes.
    LaunchedEffect(strings) { CrashStageUpdater(strings, destination).runInScope(this) }
    // Enabled only on the messages and library tabs; on home and settings this handler is off, so
    // Back is left to other handlers.
    BackHandler(destination.intValue == 4 || destination.intValue == 5) { destination.intValue = 0 }
    // The pad's page buttons step through the tabs, wrapping (the account's only while signed in); its category button switches the library between all and downloaded games.
    val keyCapture = KeyEvents.LocalInputState.current
    // Keyed on the input state, so a new state restarts collection; with no state, the null-safe
    // call collects nothing. A menu event that is not a page step toggles downloaded-only on the
    // library tab and is ignored on every other tab.
    LaunchedEffect(keyCapture) {
        keyCapture?.menuEvents?.collect { event ->
            if (event is InputEvent.Page) when (val next = NextStepKt.stepCycle(destination.intValue, event.direction, pairing is PairingState.SignedIn)) {
                // Settings and account steps go through openSettings, which resets the route to
                // the settings root or the account page instead of keeping the last route.
                3 -> openSettings(SettingsDestination())
                6 -> openSettings(SettingsDestination().navigateTo(SettingsSection.ACCOUNT))
                else -> destination.intValue = next
            }
            else if (destination.intValue == 5) downloadedOnly = !downloadedOnly
        }
    }

    // The top slot holds the tab row. Each page applies the padding handed to the content lambda,
    // so it is laid out clear of that row.
    ConsoleOverlayLayout(
        modifier = Modifier.fillMaxSize(),
        top = {
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                ConsoleNavigationTab(strings[R.string.aura_messages], destination.intValue == 4) { destination.intValue = 4 }
                ConsoleNavigationTab("AURA", destination.intValue == 0) { destination.intValue = 0 }
                // The library label follows the content source: the local label for LOCAL,
                // otherwise the Steam one.
                ConsoleNavigationTab(strings[if (source == ContentSource.LOCAL) R.string.aura_local_library else R.string.aura_steam_library], destination.intValue == 5) { destination.intValue = 5 }
                // Unlike the other tabs, settings goes through openSettings, so tapping it always
                // returns to the settings root.
                ConsoleNavigationTab(strings[R.string.aura_settings], destination.intValue == 3) { openSettings(SettingsDestination()) }
                (pairing as? PairingState.SignedIn)?.let {
                    // Shown only while signed in. It stays selected on the sign-out page too,
                    // because isAccount maps both account pages to tab 6.
                    AccountNavigationAvatar(profile, profile.displayName, destination.intValue == 6) {
                        openSettings(SettingsDestination().navigateTo(SettingsSection.ACCOUNT))
                    }
                }
            }
        },
    ) { padding ->
        ConsolePageTransition(snapshot) { page, _ ->
            when (page.destination) {
                // Home hands launches, detail requests and delete requests back here, where the
                // panels and dialogs below show them.
                0 -> LauncherHomePage(viewModel, padding, launcher::launch, { detail = it }) { deleting = it }
                // onToggle pauses an active download and otherwise starts one from a Game built
                // with only id and name. onLaunch launches only games found in the unfiltered
                // library list.
                4 -> DownloadMessagesPage(
                    downloads = downloads,
                    updateState = components,
                    message = error,
                    modifier = Modifier.padding(padding),
                    onToggle = { if (it.active) viewModel.pauseDownload(it.appId) else viewModel.startDownload(Game(id = it.appId, name = it.name)) },
                    onCancel = { viewModel.cancelDownload(it.appId) },
                    onLaunch = { status -> games.find { it.id == status.appId }?.let(launcher::launch) },
                    onRemove = { viewModel.deleteDownloadRecord(it.appId) },
                    onCopyDiagnostics = { copyText(context, it.diagnostic ?: it.error.orEmpty()) },
                    onComponentUpdate = viewModel.app.componentUpdater::installComponent,
                    gameUpdates = gameUpdates.snapshot.offers,
                    checking = gameUpdates.checking,
                    checkFailed = gameUpdates.error,
                    onGameUpdate = { viewModel.startGameUpdate(it) },
                )
                // The grid state is held by ConsoleScreen, not the page, so the scroll position
                // stays while the screen itself stays composed. A long press sets the current game
                // that the snapshot then prefers.
                5 -> LibraryBrowserPage(
                    snapshot = page,
                    viewModel = viewModel,
                    state = libraryGrid,
                    padding = padding,
                    firstGameRequester = firstGame,
                    selectedLibraryGameId = detail?.game?.id,
                    onSearchInputChange = { searchInput = it },
                    onSearch = { query = searchInput },
                    onAllGamesChange = { downloadedOnly = it },
                    onGameLongPress = { currentGameId = it },
                    onGameDetails = { detail = it },
                    localMode = source == ContentSource.LOCAL,
                    onChooseLocalFolder = { pickFolder.launch(null) },
                )
                else -> Box(Modifier.padding(padding)) {
                    // Leaving settings returns to home. openSettings is passed down so pages can
                    // move to other routes, switching between tabs 3 and 6 as needed.
                    SettingsRouter(viewModel, settings, ::openSettings) { destination.intValue = 0 }
                }
            }
        }
    }
    // Combines game update offers and matching component updates, leaving out any already
    // prompted, and shows them only on home. On selection, an id that matches a game offer is
    // marked prompted there; any other id goes to the component updater. Clicking a notice opens
    // messages.
    UpdateNoticeHost(
        notices = gameUpdates.snapshot.offers.filter { it.cacheKey() !in gameUpdates.snapshot.prompted }.map {
            UpdateNotice(it.cacheKey(), strings[R.string.aura_update_available_for, it.game.name], strings[R.string.aura_you_can_find_this_reminder_in_messages])
        } + components.matchingComponents.filter { it.key !in components.snapshot.prompted }.map {
            UpdateNotice(it.key, strings[R.string.aura_update_available_for, strings.localize(it.kind.displayName)], strings[R.string.aura_you_can_find_this_reminder_in_messages])
        },
        visible = destination.intValue == 0,
        onNoticeSelected = { id ->
            if (gameUpdates.snapshot.offers.any { it.cacheKey() == id }) viewModel.app.downloadMonitor.markPrompted(id)
            else viewModel.app.componentUpdater.selectComponent(id)
        },
        onNoticeClick = { destination.intValue = 4 },
    )
    // Its start runs the game once installed, else its download.
    detail?.let { request ->
        LibraryDetailPanel(request, viewModel, { game -> detail = null; if (viewModel.isInstalled(game)) launcher.launch(game) else viewModel.startDownload(game) }) { detail = null }
    }
    // Deleting a Steam game while not signed in returns early from onDelete, so no task starts and
    // the dialog stays open. Otherwise the busy id is set and the error cleared before the task is
    // launched. The task gets a callback that closes the dialog.
    deleting?.let { game ->
        GameDeleteConfirmation(game, busyId == game.id, error, onDelete = {
            // Local games are kept under the owner id Long.MAX_VALUE.
            val owner = if (game.isLocal) Long.MAX_VALUE else (pairing as? PairingState.SignedIn)?.id ?: return@GameDeleteConfirmation
            viewModel.activeGameId.value = game.id
            viewModel.operationError.value = null
            scope.launch { DeleteGameTask({ deleting = null }, viewModel, game, owner).runSuspend() }
        }) { deleting = null }
    }
    launcher.Overlays()
}

/**
 * Both the account and sign-out pages count as account pages, so either one selects tab 6.
 */
private fun SettingsDestination.isAccount() = page == SettingsSection.ACCOUNT || page == SettingsSection.SIGN_OUT

/**
 * The clip label is fixed. The copied text is the diagnostic if present, else the error, else an
 * empty string.
 */
private fun copyText(context: Context, text: String) =
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Aura", text))
