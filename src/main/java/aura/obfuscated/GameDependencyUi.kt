package aura.obfuscated

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.aura.console.R
import dev.aura.console.runtime.DependencyKind
import dev.aura.console.runtime.GameLaunchArtwork
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bottom-anchored card that shows the current install stage, elapsed time and installer phase. The
 * cancel action is always shown, and the show-installer action only when function is non-null.
 * When z1 is true both buttons are disabled and the spinner is frozen.
 */
@Composable
fun showProgressOverlay(
    u: DependencyProgress,
    z1: Boolean = false,
    function: (() -> Unit)? = null,
    function1: () -> Unit
) {
    val n1 = rememberAppStrings()
    val s =
        when (u.stage) {
            InstallStage.SCANNING -> {
                n1.getFormattedString(R.string.aura_dependency_scanning)
            }
            InstallStage.DOWNLOADING -> {
                // percent is optional. Without it the plain downloading text is shown rather than
                // a blank or zero percentage.
                u.percent?.let {
                    n1.getFormattedString(R.string.aura_dependency_download_percent, it)
                } ?: n1.getFormattedString(R.string.aura_dependency_downloading)
            }
            InstallStage.INSTALLING -> {
                n1.getFormattedString(R.string.aura_dependency_installing_status)
            }
            InstallStage.VERIFYING -> {
                n1.getFormattedString(R.string.aura_dependency_verifying)
            }
            InstallStage.WAITING_FOR_CLIENT -> {
                n1.getFormattedString(R.string.aura_steam_session_waiting)
            }
        }
    // The attempt suffix appears only from the second attempt on. For example, attempt 2 appends "
    // · " plus the attempt text filled with 2 and MAX_ATTEMPTS (3). A first attempt adds nothing.
    val s1 =
        if (u.attempt > 1) {
            " · " +
                n1.getFormattedString(
                    R.string.aura_dependency_attempt,
                    u.attempt,
                    MAX_ATTEMPTS,
                )
        } else {
            ""
        }
    val s2 = s + s1
    // The safe-drawing insets keep the card clear of system bars and cutouts before the extra
    // 24/16 dp padding is applied.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 16.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            modifier =
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .testTag("dependency-progress"),
            shape = RoundedCornerShape(20.dp),
            color = auraSurfaceColor().copy(alpha = 0.94f),
            contentColor = auraOnSurfaceColor(),
            shadowElevation = 6.dp,
        ) {
            showProgressContent(
                z1 = z1,
                u = u,
                n1 = n1,
                s = s2,
                function = function,
                function1 = function1,
            )
        }
    }
}

/**
 * Used only as the denominator in the attempt text; no retry limit is enforced here.
 */
private const val MAX_ATTEMPTS = 3

/**
 * Minutes are not wrapped into hours, so 125 gives "2:05" and 3725 gives "62:05". Locale.ROOT
 * keeps the digits ASCII whatever the device locale is.
 */
fun formatElapsed(seconds: Long): String = "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)

/** Dialog shown when a dependency failed to install, offering retry, the browser download and a file import. */
@Composable
fun showFailureDialog(
    t: GameDownloadViewModel,
    b1: DependencyKind,
    s: String,
    function: () -> Unit,
    function1: () -> Unit
) {
    // Failure dialog state: whether an import is running, the import job (so cancel can stop it),
    // and the message currently shown.
    val context = LocalContext.current
    val n1 = rememberAppStrings()
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(false) }
    val state1 = remember { mutableStateOf<Job?>(null) }
    // Keyed on s, so a new failure message from the caller replaces any error left by an earlier
    // import or browser attempt. Until then, local errors override s.
    val state2 = remember(s) { mutableStateOf(s) }
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            onUriPicked(
                scope = scope,
                state = state,
                t = t,
                b1 = b1,
                function = function,
                n1 = n1,
                state2 = state2,
                state1 = state1,
                uri = uri,
            )
        }
    val s1 =
        if (isImporting(state)) {
            n1.getFormattedString(R.string.aura_ubisoft_importing)
        } else {
            getMessage(state2)
        }
    showFailurePrompt(
        message = s1,
        importing = isImporting(state),
        onRetry = function,
        onImport = { launchPicker(launcher) },
        onBrowser = { openInBrowser(context, b1, n1, state2) },
        onCancel = { cancelAndInvoke(function1, state1) },
    )
}

@Composable
private fun showProgressContent(
    z1: Boolean,
    u: DependencyProgress,
    n1: LocalizedStrings,
    s: String,
    function: (() -> Unit)?,
    function1: () -> Unit
) {
    val titleStyle = MaterialTheme.typography.titleMedium
    val bodyStyle = MaterialTheme.typography.bodySmall
    Column(
        modifier =
            Modifier
                .padding(start = 20.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // z1 swaps the indeterminate spinner for a static quarter arc. The same flag disables
            // both buttons below.
            if (z1) {
                CircularProgressIndicator(
                    progress = { 0.25f },
                    modifier = Modifier.size(24.dp),
                    color = auraAccentColor(),
                    strokeWidth = 2.dp,
                )
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = auraAccentColor(),
                    strokeWidth = 2.dp,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When no specific dependency is known, the generic dependencies title is used.
                val title = u.dependency?.label ?: n1.getFormattedString(R.string.aura_dependencies_title)
                Text(
                    text = title,
                    style = titleStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = s,
                    modifier = Modifier.padding(top = 4.dp),
                    color = auraMutedColor(),
                    style = bodyStyle,
                )
                val elapsed = u.elapsedSeconds
                // The elapsed time, installer phase, quiet notice and foreground hint are all
                // shown only when elapsedSeconds is present.
                if (elapsed != null) {
                    Text(
                        text =
                            n1.getFormattedString(
                                R.string.aura_dependency_elapsed,
                                formatElapsed(elapsed),
                            ),
                        color = auraMutedColor(),
                        style = bodyStyle,
                    )
                    // Phase lines appear only during INSTALLING and only when installer details
                    // were reported.
                    if (u.stage == InstallStage.INSTALLING) {
                        val installer = u.installer
                        if (installer != null) {
                            val phaseId =
                                when (installer.phase) {
                                    SetupPhase.WAITING_FOR_LOG ->
                                        R.string.aura_dependency_log_waiting
                                    SetupPhase.STARTING -> R.string.aura_dependency_log_starting
                                    SetupPhase.DETECTING -> R.string.aura_dependency_log_detecting
                                    SetupPhase.PLANNING -> R.string.aura_dependency_log_planning
                                    SetupPhase.APPLYING -> R.string.aura_dependency_log_applying
                                    SetupPhase.FINISHING -> R.string.aura_dependency_log_finishing
                                }
                            Text(
                                text = n1.getFormattedString(phaseId),
                                color = auraMutedColor(),
                                style = bodyStyle,
                            )
                            // The quiet notice stays hidden for the first minute without log
                            // output. For example, 95 quiet seconds is shown as "1:35".
                            if (installer.quietSeconds >= 60L) {
                                Text(
                                    text =
                                        n1.getFormattedString(
                                            R.string.aura_dependency_log_quiet,
                                            formatElapsed(installer.quietSeconds),
                                        ),
                                    color = auraMutedColor(),
                                    style = bodyStyle,
                                )
                            }
                        }
                    }
                    Text(
                        text = n1.getFormattedString(R.string.aura_dependency_foreground),
                        color = auraMutedColor(),
                        style = bodyStyle,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (function != null) {
                FeedbackTextButton(
                    onClick = function,
                    enabled = !z1,
                ) {
                    showProgressLabel(n1, u, this)
                }
            }
            FeedbackTextButton(
                onClick = function1,
                enabled = !z1,
            ) {
                showCancelLabel(n1, this)
            }
        }
    }
}

@Composable
internal fun showInstallingScreen(
    i: Int,
    c: GameLaunchArtwork?,
    u: DependencyProgress,
    z1: Boolean,
    function: () -> Unit,
    function1: () -> Unit
) {
    AuraTheme {
        showInstallingBody(
            i = i,
            c = c,
            u = u,
            z1 = z1,
            function = function,
            function1 = function1,
        )
    }
}

@Composable
private fun showInstallingBody(
    i: Int,
    c: GameLaunchArtwork?,
    u: DependencyProgress,
    z1: Boolean,
    function: () -> Unit,
    function1: () -> Unit
) {
    GameLoadingScreen(
        id = i,
        launchArtwork = c,
        content = {
            showInstallingContent(
                u = u,
                z1 = z1,
                function = function,
                function1 = function1,
            )
        },
    )
}

@Composable
private fun showInstallingContent(
    u: DependencyProgress,
    z1: Boolean,
    function: () -> Unit,
    function1: () -> Unit
) {
    showProgressOverlay(
        u = u,
        z1 = z1,
        function = function,
        function1 = function1,
    )
}

@Composable
private fun showProgressLabel(
    n1: LocalizedStrings,
    u: DependencyProgress,
    scope: RowScope
) {
    // While waiting for the client, the same button is relabelled to show the client instead of
    // the installer.
    val id =
        if (u.stage ==
            InstallStage.WAITING_FOR_CLIENT
        ) {
            R.string.aura_steam_show_client
        } else {
            R.string.aura_dependency_show_installer
        }
    Text(text = n1.getFormattedString(id))
}

@Composable
private fun showCancelLabel(
    n1: LocalizedStrings,
    scope: RowScope
) {
    Text(text = n1.getFormattedString(R.string.aura_cancel))
}

@Composable
private fun showRetryLabel(
    n1: LocalizedStrings,
    scope: RowScope
) {
    Text(text = n1.getFormattedString(R.string.aura_dependency_retry))
}

@Composable
private fun showPromptCancelLabel(
    n1: LocalizedStrings,
    scope: RowScope
) {
    Text(text = n1.getFormattedString(R.string.aura_cancel))
}

@Composable
private fun showBrowserLabel(
    n1: LocalizedStrings,
    scope: RowScope
) {
    Text(text = n1.getFormattedString(R.string.aura_ubisoft_browser))
}

@Composable
private fun showImportLabel(
    n1: LocalizedStrings,
    scope: RowScope
) {
    Text(text = n1.getFormattedString(R.string.aura_ubisoft_import))
}

@Composable
private fun showPromptTitle(n1: LocalizedStrings) {
    Text(text = n1.getFormattedString(R.string.aura_dependencies_title))
}

@Composable
private fun showPromptActions(
    importing: Boolean,
    function: () -> Unit,
    n1: LocalizedStrings
) {
    // Retry is disabled during an import. The cancel button has no enabled flag, so it stays
    // usable and can abort the import.
    FeedbackTextButton(
        onClick = function,
        enabled = !importing,
    ) {
        showRetryLabel(n1, this)
    }
}

@Composable
private fun showPromptCancelButton(
    function: () -> Unit,
    n1: LocalizedStrings
) {
    FeedbackTextButton(
        onClick = function,
    ) {
        showPromptCancelLabel(n1, this)
    }
}

@Composable
private fun showFailureBody(
    function: () -> Unit,
    s: String,
    z1: Boolean,
    function1: () -> Unit,
    function2: () -> Unit,
    n1: LocalizedStrings
) {
    ControllerDialogInputContent(
        onCancel = function,
    )
    Column {
        Text(text = s)
        // While importing, a progress bar is shown and the browser and import buttons are disabled
        // so a second import or download cannot start.
        if (z1) {
            LinearProgressIndicator(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
            )
        }
        FeedbackTextButton(
            onClick = function1,
            enabled = !z1,
        ) {
            showBrowserLabel(n1, this)
        }
        FeedbackTextButton(
            onClick = function2,
            enabled = !z1,
        ) {
            showImportLabel(n1, this)
        }
    }
}

@Composable
fun showFailurePrompt(
    message: String,
    importing: Boolean,
    onRetry: () -> Unit,
    onImport: () -> Unit,
    onBrowser: () -> Unit,
    onCancel: () -> Unit
) {
    val n1 = rememberAppStrings()
    // Dismissing the dialog runs onCancel, the same path as the cancel button, so an in-flight
    // import is cancelled either way.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            showPromptActions(importing, onRetry, n1)
        },
        dismissButton = {
            showPromptCancelButton(onCancel, n1)
        },
        title = {
            showPromptTitle(n1)
        },
        text = {
            showFailureBody(
                function = onCancel,
                s = message,
                z1 = importing,
                function1 = onBrowser,
                function2 = onImport,
                n1 = n1,
            )
        },
    )
}

private fun onUriPicked(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    t: GameDownloadViewModel,
    b1: DependencyKind,
    function: () -> Unit,
    n1: LocalizedStrings,
    state2: MutableState<String>,
    state1: MutableState<Job?>,
    uri: Uri?
) {
    // A null uri means the picker was closed without choosing a file. Nothing changes and no job
    // is started.
    if (uri != null) {
        setImporting(state, true)
        // The job is stored so cancelAndInvoke can cancel it. A later pick replaces the stored job
        // without cancelling the previous one.
        setJob(
            state1,
            scope.launch {
                runImport(
                    t = t,
                    b1 = b1,
                    uri = uri,
                    function = function,
                    n1 = n1,
                    state = state,
                    state2 = state2,
                )
            },
        )
    }
}

private suspend fun runImport(
    t: GameDownloadViewModel,
    b1: DependencyKind,
    uri: Uri,
    function: () -> Unit,
    n1: LocalizedStrings,
    state: MutableState<Boolean>,
    state2: MutableState<String>
) {
    try {
        t.app.wineController.installDependencyFromUri(b1, uri)
        // The flag is cleared before function() runs, so the dialog is no longer marked as
        // importing when the retry callback sees it. finally clears it again on the error and
        // cancel paths.
        setImporting(state, false)
        function()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setMessage(
            state2,
            e.message ?: n1.getFormattedString(R.string.aura_dependency_import_failed),
        )
    } finally {
        setImporting(state, false)
    }
}

private fun launchPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    launcher.launch(arrayOf("*/*"))
}

private fun openInBrowser(
    context: Context,
    b: DependencyKind,
    n: LocalizedStrings,
    state: MutableState<String>
) {
    try {
        // startActivity throws when no app can open the URL. The error is then shown in the dialog
        // message instead of escaping.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(b.installer.url)))
    } catch (e: Exception) {
        setMessage(state, n.getFormattedString(R.string.aura_dependency_browser_failed))
    }
}

private fun cancelAndInvoke(
    function: () -> Unit,
    state: MutableState<Job?>
) {
    // The job is null if no import was started. In that case only the callback runs.
    getJob(state)?.cancel()
    function()
}

private fun isImporting(state: MutableState<Boolean>): Boolean = state.value

private fun setImporting(
    state: MutableState<Boolean>,
    z1: Boolean
) {
    state.value = z1
}

private fun getJob(state: MutableState<Job?>): Job? = state.value

private fun setJob(
    state: MutableState<Job?>,
    job: Job
) {
    state.value = job
}

private fun getMessage(state: MutableState<String>): String = state.value

private fun setMessage(
    state: MutableState<String>,
    s: String
) {
    state.value = s
}
