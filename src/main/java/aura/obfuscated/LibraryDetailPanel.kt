/*
 * Shows one library game's details full screen and offers its actions. The details arrive as a
 * single state that starts as an empty LibraryDetailInfo and loads again whenever the game id or
 * its installed status changes. Its three loading flags share one spinner. Two message channels
 * stay apart: message holds the text shown when no browser opens, while updateMessage holds a
 * string resource id. That id is filled in by the update check, which also receives the checking
 * flag. When the panel appears, focus goes to its first action.
 */
package aura.obfuscated

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.aura.console.R
import kotlinx.coroutines.launch

/**
 * A library game's details over the console: its size, time played and store details, each loaded
 * on its own by ProduceStateLauncher. Start runs an installed game, download queues any other;
 * view store opens the game's store page in a browser; an installed Steam game checks for its update and
 * starts it. Back closes it.
 */
@Composable
fun LibraryDetailPanel(request: LibraryDetailRequest, viewModel: AppViewModel, onPlay: (Game) -> Unit, onClose: () -> Unit) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val game = request.game
    // Computed on each composition. It picks the first button's label, decides whether the update
    // check is offered, and is a key of the details load.
    val installed = viewModel.isInstalled(game)
    // The store details come in the app's language.
    val english = AppLanguage.fromContext(context) == AppLanguage.ENGLISH
    // Keyed on game.id and installed, so a change to either restarts the load from an empty info.
    val info by produceState(LibraryDetailInfo(), game.id, installed) {
        ProduceStateLauncher(installed, game, this, viewModel, english).startWith(this)
    }
    var message by remember { mutableStateOf<String?>(null) }
    // An installed Steam game's own update check: its result message, or the update it finds started.
    val updateMessage = remember { mutableStateOf<Int?>(null) }
    val checking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val firstAction = remember { FocusRequester() }
    BackHandler(onBack = onClose)
    // Any failure to take focus is swallowed, so the panel still shows without a focused button.
    LaunchedEffect(firstAction) { runCatching { firstAction.requestFocus() } }
    // Taps on the panel stay on it.
    Column(
        Modifier.fillMaxSize().background(AuraColors.backgroundColor()).pointerInput(Unit) { detectTapGestures {} }.padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(game.name, color = AuraColors.primaryText(), fontSize = 28.sp)
        // A game that was not imported locally is presented as part of the Steam library.
        if (!game.isLocal) Text(strings[R.string.aura_in_your_steam_library], color = AuraColors.mutedText(), fontSize = 12.sp)
        // The size line appears only once a size is known, formatted by TransferFormat.
        info.gameSizeBytes?.let { Text("${strings[R.string.aura_installed]} · ${TransferFormat.formatSize(it)}", color = AuraColors.mutedText(), fontSize = 14.sp) }
        info.minutes?.let { Text(strings[R.string.aura_minutes_played, it], color = AuraColors.mutedText(), fontSize = 14.sp) }
        // One spinner covers all three loads and stays while any of them is pending.
        if (info.sizeLoading || info.timeLoading || info.storeLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = AuraColors.accent())
        }
        // Once the store load ends, a missing or blank description falls back to a prompt to view
        // the game in the store.
        if (!info.storeLoading) {
            Text(info.store?.description?.takeIf { it.isNotBlank() } ?: strings[R.string.aura_view_this_game_in_the_steam_store], color = AuraColors.primaryText(), fontSize = 14.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The same button starts or downloads; onPlay gets the game either way, and only the
            // label reflects installed.
            FeedbackButton(onClick = { onPlay(game) }, modifier = Modifier.focusRequester(firstAction)) {
                Text(strings[if (installed) R.string.aura_start_game else R.string.aura_download_game])
            }
            // The store button appears only when a Steam app id can be resolved. A successful open
            // clears an earlier error. A failure, such as no activity handling the view intent,
            // shows the no-browser message.
            game.resolveSteamAppId()?.let { appId ->
                FeedbackTextButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.steampowered.com/app/$appId/"))) }
                        .onSuccess { message = null }
                        .onFailure { message = strings[R.string.aura_no_browser_available] }
                }) { Text(strings[R.string.aura_view_store]) }
            }
            // Only an installed game that was not imported locally gets the update check.
            if (installed && !game.isLocal) {
                // A click clears the old result and sets checking before the launch, so the button
                // is disabled and relabelled at once. The check runs in the panel's composition
                // scope, so it is cancelled when the panel leaves.
                FeedbackTextButton(enabled = !checking.value, onClick = {
                    checking.value = true
                    updateMessage.value = null
                    scope.launch { UpdateCheckLambda(viewModel, game, { viewModel.startGameUpdate(it) }, updateMessage, checking).invokeWithScope(this) }
                }) { Text(strings[if (checking.value) R.string.aura_checking_game_updates else R.string.aura_check_update]) }
            }
        }
        // updateMessage holds a resource id, which is resolved to text here.
        updateMessage.value?.let { Text(strings[it], color = AuraColors.mutedText(), fontSize = 12.sp) }
        // The browser failure uses the theme's error colour, apart from the muted update result.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
    }
}
