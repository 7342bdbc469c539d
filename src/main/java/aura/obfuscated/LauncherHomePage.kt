package aura.obfuscated

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import dev.aura.console.R

/**
 * The console's home: the running-game row over the installed games of the current source, the
 * recently played first. Play, manage and delete are handed to the shell through the callbacks.
 */
@Composable
fun LauncherHomePage(
    viewModel: GameDownloadViewModel,
    padding: PaddingValues,
    onLaunchGame: (Game) -> Unit,
    onGameDetails: (LibraryDetailRequest) -> Unit,
    onDeleteGame: (Game) -> Unit,
) {
    val strings = rememberAppStrings()
    val view = LocalView.current
    val active = LocalPageActive.current
    val library by viewModel.libraryGames.collectAsStateWithLifecycle()
    val recentIds by viewModel.depotIds.collectAsStateWithLifecycle()
    val installs by viewModel.gameIdState.collectAsStateWithLifecycle()
    // Installed games only, the recently played first; worked out again when the library, the
    // recent games or the installs change, not on every redraw of the page.
    val games = remember(library, recentIds, installs) {
        SortOrderKt.sortByOrder(library.filter { it.isLocal || viewModel.isInstalled(it) }, recentIds)
    }
    val runningSession = viewModel.app.wineController.sessionManager.state.collectAsStateWithLifecycle()
    val launchingId = viewModel.activeGameId.collectAsStateWithLifecycle()
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val listState = rememberLazyListState()
    val openPanelId = remember { mutableStateOf<Int?>(null) }
    val detailRequest = remember { mutableStateOf<LibraryDetailRequest?>(null) }
    val deleteRequest = remember { mutableStateOf<Game?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val launchRequest = remember { mutableStateOf<Game?>(null) }
    val panelIndex = remember { mutableIntStateOf(0) }
    val panelScroll = remember { mutableIntStateOf(0) }
    val selectedRequester = remember { FocusRequester() }
    // The tiles leave their requests in these states; each is handed to the shell once.
    LaunchedEffect(launchRequest.value) { launchRequest.value?.let { launchRequest.value = null; onLaunchGame(it) } }
    LaunchedEffect(detailRequest.value) { detailRequest.value?.let { detailRequest.value = null; onGameDetails(it) } }
    LaunchedEffect(deleteRequest.value) { deleteRequest.value?.let { deleteRequest.value = null; onDeleteGame(it) } }
    val entrance = rememberConsoleEntrance(startHidden = false, animate = false, isResumed = true, lifecycleState = lifecycleState.value)
    val phase = rememberLauncherFloatPhase(active)
    Column(Modifier.fillMaxSize().padding(padding)) {
        // The row leaves when no session runs; while it fades it keeps the last session.
        AnimatedVisibility(runningSession.value != null) { LauncherRunningGame(runningSession.value, highContrast = false) }
        message.value?.let { Text(it, modifier = Modifier.padding(horizontal = 32.dp), color = AuraTextSecondary, fontSize = 12.sp) }
        if (games.isEmpty()) {
            Text(strings(R.string.aura_no_installed_games_yet), modifier = Modifier.padding(32.dp), color = AuraTextPrimary, fontSize = 20.sp)
            return@Column
        }
        // The panel's game, else the first, is the current one.
        val current = games.firstOrNull { it.id == openPanelId.value } ?: games.first()
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val content = LazyItemContent(
                games, 20f, 360f, this, 40f, current, true, selectedRequester, 20f, phase, detailRequest,
                panelIndex, panelScroll, viewModel, active, lifecycleState, strings, LocalFeedbackController.current, view,
                current, entrance, listState, runningSession, openPanelId, deleteRequest, launchingId, message, launchRequest,
            )
            LazyRow(state = listState, contentPadding = PaddingValues(horizontal = 32.dp)) {
                items(games.size, key = { games[it].id }) { content.itemContent(this, it) }
            }
        }
    }
}
