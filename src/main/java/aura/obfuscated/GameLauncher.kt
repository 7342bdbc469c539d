package aura.obfuscated

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches games from the console: RuntimeController prepares the launch (downloading a missing
 * dependency's installer on the way, shown by the progress overlay), and the committed launch
 * starts GameActivity. A failed dependency shows its dialog with retry; when an installer run ends,
 * its result decides whether the game starts again, the installer is retried or the failure shows.
 * A missing executable shows a chooser of the game's .exe files; the one picked is saved and launched.
 * Any other launch error shows in a dialog; the last launch's kept report is offered when the console
 * starts or comes back.
 */
internal class GameLauncher(private val viewModel: AppViewModel, private val context: Context, private val scope: CoroutineScope) {
    private val runtime get() = viewModel.app.wineController
    private var job: Job? = null
    var failure by mutableStateOf<Pair<PendingGameLaunch, ConsoleStateException>?>(null)
    var choices by mutableStateOf<Pair<PendingGameLaunch, List<String>>?>(null)

    fun launch(game: Game) =
        viewModel.startGame(game) { start(PendingGameLaunch(game, viewModel.app.downloadManager.launchExecutable(game), runtime.startupDebugMode.value)) }

    fun start(request: PendingGameLaunch) {
        failure = null
        job = scope.launch {
            try {
                val launch = runtime.launchGame(request.game, request.executable, request.debugMode, request.attempts, request.retryDependency)
                context.startActivity(runtime.commitLaunch(launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ConsoleStateException) {
                failure = request to e
            } catch (e: GameNotFoundException) {
                // A missing executable offers the game's .exe files, best match first.
                val found = ExecutableFinder.sortExecutables(runOrEmpty(e, true) { runtime.listExecutables(request.game.id) }, request.game.name)
                if (found.isEmpty()) viewModel.launchError.value = e.message ?: e.toString() else choices = request to found
            } catch (e: Exception) {
                viewModel.launchError.value = e.message ?: e.toString()
            }
        }
    }

    // Called when the console comes back, e.g. after an installer run in GameActivity.
    fun resume() {
        val result = runtime.pendingDependencyResult() ?: return
        runtime.clearPendingLaunch()
        // The installer run already counted its attempt; a retry runs that dependency's installer again.
        val request = result.request.run { PendingGameLaunch(game, executable, debugMode, attempts) }
        when {
            result.cancelled -> Unit
            result.retry -> start(request.copy(retryDependency = result.dependency))
            result.error != null -> failure = request to ConsoleStateException(result.error, source = result.dependency)
            else -> start(request)
        }
    }

    @Composable
    fun Overlays() {
        val progress by runtime.installState.collectAsStateWithLifecycle()
        val launchError by viewModel.launchError.collectAsStateWithLifecycle()
        val report by runtime.status.collectAsStateWithLifecycle()
        // The report check reads the pending installer run before resume clears it.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { runtime.checkPendingDiagnostics(); resume() } }
        progress?.let { showProgressOverlay(it) { job?.cancel() } }
        launchError?.let { showLaunchError(it) { viewModel.launchError.value = null } }
        report?.let { showLaunchReport(it, runtime::dismissPendingReport) }
        failure?.let { (request, error) ->
            showFailureDialog(viewModel, error.source, error.message.orEmpty(), { start(request.copy(retryDependency = error.source)) }) { failure = null }
        }
        choices?.let { (request, paths) ->
            // The chosen file is saved as the game's executable, then the launch runs again with it.
            showExecutableChooser(paths, { path ->
                choices = null
                viewModel.saveLaunchTarget(request.game, path) { saved -> if (saved) start(request.copy(executable = path)) }
            }) { choices = null }
        }
    }
}

@Composable
internal fun rememberGameLauncher(viewModel: AppViewModel): GameLauncher {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return remember(viewModel) { GameLauncher(viewModel, context, scope) }
}

/** Lists the game's .exe paths when its executable is missing; picking one runs onPick with it. */
@Composable
private fun showExecutableChooser(paths: List<String>, onPick: (String) -> Unit, onCancel: () -> Unit) {
    val strings = rememberAppStrings()
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {},
        dismissButton = { FeedbackTextButton(onClick = onCancel) { Text(text = strings.getFormattedString(R.string.aura_cancel)) } },
        title = { Text(text = strings.getFormattedString(R.string.aura_choose_an_executable)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(text = strings.getFormattedString(R.string.aura_game_executable_not_found_choose_a_launch))
                paths.forEach { path -> FeedbackTextButton(onClick = { onPick(path) }) { Text(text = path) } }
            }
        },
    )
}

/** A launch that could not start: its message under the title for it. */
@Composable
private fun showLaunchError(message: String, onClose: () -> Unit) {
    val strings = rememberAppStrings()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { FeedbackTextButton(onClick = onClose) { Text(text = strings.getFormattedString(R.string.aura_got_it)) } },
        title = { Text(text = strings.getFormattedString(R.string.aura_the_game_could_not_start)) },
        text = { Text(text = strings.localize(message)) },
    )
}

/** The report kept from the last launch: copy it, or close it so it is not offered again. */
@Composable
private fun showLaunchReport(report: String, onClose: () -> Unit) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val title = strings.getFormattedString(R.string.aura_aura_game_launch_diagnostics)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            FeedbackTextButton(onClick = {
                context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(title, report))
            }) { Text(text = strings.getFormattedString(R.string.aura_copy_diagnostics)) }
        },
        dismissButton = { FeedbackTextButton(onClick = onClose) { Text(text = strings.getFormattedString(R.string.aura_close)) } },
        title = { Text(text = title) },
        text = { Text(text = strings.getFormattedString(R.string.aura_the_last_session_s_diagnostic_report_has)) },
    )
}
