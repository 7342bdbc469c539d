package aura.obfuscated

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches games from the console: RuntimeController prepares the launch (downloading a missing
 * dependency's installer on the way, shown by the progress overlay), and the committed launch
 * starts GameActivity. A failed dependency shows its dialog with retry; when an installer run ends,
 * its result decides whether the game starts again, the installer is retried or the failure shows.
 */
internal class GameLauncher(private val viewModel: AppViewModel, private val context: Context, private val scope: CoroutineScope) {
    private val runtime get() = viewModel.app.wineController
    private var job: Job? = null
    var failure by mutableStateOf<Pair<GameLaunchRequest, ConsoleStateException>?>(null)

    fun launch(game: Game) = viewModel.startGame(game) { start(GameLaunchRequest(game, game.executablePath, runtime.startupDebugMode.value)) }

    fun start(request: GameLaunchRequest) {
        failure = null
        job = scope.launch {
            try {
                val launch = runtime.launchGame(request.game, request.executable, request.debugMode, request.attempts)
                context.startActivity(runtime.commitLaunch(launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ConsoleStateException) {
                failure = request to e
            } catch (e: Exception) {
                viewModel.launchError.value = e.message
            }
        }
    }

    // Called when the console comes back, e.g. after an installer run in GameActivity.
    fun resume() {
        val result = runtime.pendingDependencyResult() ?: return
        runtime.clearPendingLaunch()
        when {
            result.cancelled -> Unit
            result.retry -> start(result.request.withAttempt(result.dependency))
            result.error != null -> failure = result.request to ConsoleStateException(result.error, source = result.dependency)
            else -> start(result.request)
        }
    }

    @Composable
    fun Overlays() {
        val progress by runtime.installState.collectAsStateWithLifecycle()
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resume() }
        progress?.let { showProgressOverlay(it) { job?.cancel() } }
        failure?.let { (request, error) ->
            showFailureDialog(viewModel, error.source, error.message.orEmpty(), { start(request.withAttempt(error.source)) }) { failure = null }
        }
    }
}

@Composable
internal fun rememberGameLauncher(viewModel: AppViewModel): GameLauncher {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return remember(viewModel) { GameLauncher(viewModel, context, scope) }
}
