/*
 * Renders the install UI for game dependencies: a progress card, a full installing screen that
 * hosts it, and a failure dialog that offers retry, a browser download or a file import. The
 * progress path runs showInstallingScreen, then showInstallingBody, then showInstallingContent,
 * then showProgressOverlay, which builds the status line and hands layout to showProgressContent.
 * showFailureDialog owns three remembered states: the importing flag, the running import Job and
 * the message on screen. It passes plain values and lambdas to the stateless showFailurePrompt. A
 * picked file goes through onUriPicked into runImport on the composition's coroutine scope, and
 * cancelling the dialog cancels that job before calling the caller's onCancel.
 */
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
 * cancel action is always shown, and the show-installer action only when onShowInstaller is non-null.
 * When installerRevealed is true both buttons are disabled and the spinner is frozen.
 */
@Composable
fun showProgressOverlay(
    progress: DependencyProgress,
    installerRevealed: Boolean = false,
    onShowInstaller: (() -> Unit)? = null,
    onCancel: () -> Unit
) {
    // Every visible label on the card is resolved through this LocalizedStrings instance,
    // including the ones formatted further down in showProgressContent.
    val strings = rememberAppStrings()
    // The when covers every InstallStage, so adding a stage makes this fail to compile until it
    // gets a label.
    val stageText =
        when (progress.stage) {
            InstallStage.SCANNING -> {
                strings.getFormattedString(R.string.aura_dependency_scanning)
            }
            InstallStage.DOWNLOADING -> {
                // A known percent, for example 42, fills the percent string with 42. A null
                // percent falls back to the plain downloading text, so the indeterminate case
                // still has a label.
                progress.percent?.let {
                    strings.getFormattedString(R.string.aura_dependency_download_percent, it)
                } ?: strings.getFormattedString(R.string.aura_dependency_downloading)
            }
            InstallStage.INSTALLING -> {
                strings.getFormattedString(R.string.aura_dependency_installing_status)
            }
            InstallStage.VERIFYING -> {
                strings.getFormattedString(R.string.aura_dependency_verifying)
            }
            InstallStage.WAITING_FOR_CLIENT -> {
                strings.getFormattedString(R.string.aura_steam_session_waiting)
            }
        }
    // The attempt suffix appears only from the second attempt on. For example, attempt 2 appends "
    // · " plus the attempt text filled with 2 and DependencyRetry.MAX_ATTEMPTS (3). A first
    // attempt adds nothing.
    val attemptText =
        if (progress.attempt > 1) {
            " · " +
                strings.getFormattedString(
                    R.string.aura_dependency_attempt,
                    progress.attempt,
                    DependencyRetry.MAX_ATTEMPTS,
                )
        } else {
            ""
        }
    // statusText is built once here and passed down, so showProgressContent never needs the
    // attempt or retry-limit logic.
    val statusText = stageText + attemptText
    // The Box fills the screen inside the safe-drawing insets and anchors its child at the bottom
    // centre, so the card sits above system bars and cutouts.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 16.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The width is capped at 560 dp and otherwise fills the width, so the card spans narrow
        // screens but stays readable on wide ones. The 0.94 alpha lets the content behind show
        // faintly, and the test tag is the handle UI tests use to find the card.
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
                installerRevealed = installerRevealed,
                progress = progress,
                strings = strings,
                statusText = statusText,
                onShowInstaller = onShowInstaller,
                onCancel = onCancel,
            )
        }
    }
}

/**
 * Splits the seconds into whole minutes and two-digit seconds, with no hour field: 125 gives
 * "2:05" and 3725 gives "62:05". Locale.ROOT keeps the digits ASCII whatever the device locale is.
 */
fun formatElapsed(seconds: Long): String = "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)

/** Dialog shown when a dependency failed to install, offering retry, the browser download and a file import. */
@Composable
fun showFailureDialog(
    viewModel: GameDownloadViewModel,
    dependency: DependencyKind,
    message: String,
    onRetry: () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    val strings = rememberAppStrings()
    val scope = rememberCoroutineScope()
    // The importing flag and the job are remembered without keys, so they survive a change of
    // message. If a new message arrives mid-import, the importing text still shows.
    val importing = remember { mutableStateOf(false) }
    // Holds the latest import coroutine so cancelAndInvoke can stop it. It is only written when a
    // file is actually picked.
    val importJob = remember { mutableStateOf<Job?>(null) }
    // Keyed on message, so a new failure message from the caller replaces any error left by an
    // earlier import or browser attempt. Until then, local errors override message.
    val shownMessage = remember(message) { mutableStateOf(message) }
    // OpenDocument hands back null when the user backs out of the picker, and onUriPicked ignores
    // that case.
    val launcher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            onUriPicked(
                scope = scope,
                importing = importing,
                viewModel = viewModel,
                dependency = dependency,
                onRetry = onRetry,
                strings = strings,
                shownMessage = shownMessage,
                importJob = importJob,
                uri = uri,
            )
        }
    // While an import runs, its progress text replaces whatever message is stored. When the flag
    // clears, the stored message shows again, whether that is the caller's message or an import
    // error.
    val text =
        if (isImporting(importing)) {
            strings.getFormattedString(R.string.aura_ubisoft_importing)
        } else {
            getMessage(shownMessage)
        }
    // The cancel lambda routes through cancelAndInvoke, and showFailurePrompt also uses it for
    // onDismissRequest. Dismissing the dialog by back press or an outside tap therefore also stops
    // a running import.
    showFailurePrompt(
        message = text,
        importing = isImporting(importing),
        onRetry = onRetry,
        onImport = { launchPicker(launcher) },
        onBrowser = { openInBrowser(context, dependency, strings, shownMessage) },
        onCancel = { cancelAndInvoke(onCancel, importJob) },
    )
}

@Composable
private fun showProgressContent(
    installerRevealed: Boolean,
    progress: DependencyProgress,
    strings: LocalizedStrings,
    statusText: String,
    onShowInstaller: (() -> Unit)?,
    onCancel: () -> Unit
) {
    // The styles are read once from the theme and shared by the title and all the secondary lines.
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
            // installerRevealed swaps the indeterminate spinner for a static quarter arc. The same
            // flag disables both buttons below.
            if (installerRevealed) {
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
            // weight(1f) gives the text column all width left over after the 24 dp spinner and the
            // 14 dp gap, so long titles ellipsize instead of pushing the spinner away.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When no dependency is attached to the progress, the card falls back to the
                // generic dependencies title.
                val title = progress.dependency?.label ?: strings.getFormattedString(R.string.aura_dependencies_title)
                Text(
                    text = title,
                    style = titleStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = statusText,
                    modifier = Modifier.padding(top = 4.dp),
                    color = auraMutedColor(),
                    style = bodyStyle,
                )
                val elapsed = progress.elapsedSeconds
                // Everything in this block (the elapsed time, the installer phase, the quiet
                // notice and the foreground line) appears only when elapsedSeconds is non-null. A
                // null elapsed time leaves just the title and the status line.
                if (elapsed != null) {
                    Text(
                        text =
                            strings.getFormattedString(
                                R.string.aura_dependency_elapsed,
                                formatElapsed(elapsed),
                            ),
                        color = auraMutedColor(),
                        style = bodyStyle,
                    )
                    // The installer phase is shown only during INSTALLING and only when installer
                    // data exists. Other stages show elapsed time alone.
                    if (progress.stage == InstallStage.INSTALLING) {
                        val installer = progress.installer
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
                                text = strings.getFormattedString(phaseId),
                                color = auraMutedColor(),
                                style = bodyStyle,
                            )
                            // The quiet notice appears only after at least a minute without
                            // progress: quietSeconds 59 shows nothing, and 90 shows "1:30".
                            if (installer.quietSeconds >= 60L) {
                                Text(
                                    text =
                                        strings.getFormattedString(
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
                        text = strings.getFormattedString(R.string.aura_dependency_foreground),
                        color = auraMutedColor(),
                        style = bodyStyle,
                    )
                }
            }
        }
        // Aligning the button row to End inside the Column pushes the actions to the trailing edge
        // of the card.
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The overlay can be used without the show-installer action. showInstallingScreen
            // always supplies one, so on that path both buttons appear.
            if (onShowInstaller != null) {
                FeedbackTextButton(
                    onClick = onShowInstaller,
                    enabled = !installerRevealed,
                ) {
                    showProgressLabel(strings, progress, this)
                }
            }
            FeedbackTextButton(
                onClick = onCancel,
                enabled = !installerRevealed,
            ) {
                showCancelLabel(strings, this)
            }
        }
    }
}

/**
 * Full-screen variant: it wraps the body in AuraTheme so the overlay's colours and typography
 * resolve from the app theme.
 */
@Composable
internal fun showInstallingScreen(
    gameId: Int,
    artwork: GameLaunchArtwork?,
    progress: DependencyProgress,
    installerRevealed: Boolean,
    onShowInstaller: () -> Unit,
    onCancel: () -> Unit
) {
    AuraTheme {
        showInstallingBody(
            gameId = gameId,
            artwork = artwork,
            progress = progress,
            installerRevealed = installerRevealed,
            onShowInstaller = onShowInstaller,
            onCancel = onCancel,
        )
    }
}

@Composable
private fun showInstallingBody(
    gameId: Int,
    artwork: GameLaunchArtwork?,
    progress: DependencyProgress,
    installerRevealed: Boolean,
    onShowInstaller: () -> Unit,
    onCancel: () -> Unit
) {
    // The progress card is passed as the content slot of GameLoadingScreen, together with the game
    // id and optional artwork.
    GameLoadingScreen(
        id = gameId,
        launchArtwork = artwork,
        content = {
            showInstallingContent(
                progress = progress,
                installerRevealed = installerRevealed,
                onShowInstaller = onShowInstaller,
                onCancel = onCancel,
            )
        },
    )
}

@Composable
private fun showInstallingContent(
    progress: DependencyProgress,
    installerRevealed: Boolean,
    onShowInstaller: () -> Unit,
    onCancel: () -> Unit
) {
    showProgressOverlay(
        progress = progress,
        installerRevealed = installerRevealed,
        onShowInstaller = onShowInstaller,
        onCancel = onCancel,
    )
}

@Composable
private fun showProgressLabel(
    strings: LocalizedStrings,
    progress: DependencyProgress,
    scope: RowScope
) {
    // During WAITING_FOR_CLIENT the same button is labelled as revealing the client instead of the
    // installer. The click handler stays the same onShowInstaller either way.
    val id =
        if (progress.stage ==
            InstallStage.WAITING_FOR_CLIENT
        ) {
            R.string.aura_steam_show_client
        } else {
            R.string.aura_dependency_show_installer
        }
    Text(text = strings.getFormattedString(id))
}

@Composable
private fun showCancelLabel(
    strings: LocalizedStrings,
    scope: RowScope
) {
    Text(text = strings.getFormattedString(R.string.aura_cancel))
}

@Composable
private fun showRetryLabel(
    strings: LocalizedStrings,
    scope: RowScope
) {
    Text(text = strings.getFormattedString(R.string.aura_dependency_retry))
}

@Composable
private fun showPromptCancelLabel(
    strings: LocalizedStrings,
    scope: RowScope
) {
    Text(text = strings.getFormattedString(R.string.aura_cancel))
}

@Composable
private fun showBrowserLabel(
    strings: LocalizedStrings,
    scope: RowScope
) {
    Text(text = strings.getFormattedString(R.string.aura_ubisoft_browser))
}

@Composable
private fun showImportLabel(
    strings: LocalizedStrings,
    scope: RowScope
) {
    Text(text = strings.getFormattedString(R.string.aura_ubisoft_import))
}

@Composable
private fun showPromptTitle(strings: LocalizedStrings) {
    Text(text = strings.getFormattedString(R.string.aura_dependencies_title))
}

@Composable
private fun showPromptActions(
    importing: Boolean,
    onRetry: () -> Unit,
    strings: LocalizedStrings
) {
    // Retry is disabled while an import is in progress, so it cannot race the retry that runImport
    // triggers itself on success.
    FeedbackTextButton(
        onClick = onRetry,
        enabled = !importing,
    ) {
        showRetryLabel(strings, this)
    }
}

@Composable
private fun showPromptCancelButton(
    onCancel: () -> Unit,
    strings: LocalizedStrings
) {
    // The cancel button has no enabled flag and stays usable during an import, so the user can
    // always abort.
    FeedbackTextButton(
        onClick = onCancel,
    ) {
        showPromptCancelLabel(strings, this)
    }
}

@Composable
private fun showFailureBody(
    onCancel: () -> Unit,
    message: String,
    importing: Boolean,
    onBrowser: () -> Unit,
    onImport: () -> Unit,
    strings: LocalizedStrings
) {
    // The dialog's onCancel is also given to ControllerDialogInputContent, emitted ahead of the
    // message column.
    ControllerDialogInputContent(
        onCancel = onCancel,
    )
    Column {
        Text(text = message)
        // The linear bar under the message appears only while importing, alongside the importing
        // text chosen by showFailureDialog.
        if (importing) {
            LinearProgressIndicator(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
            )
        }
        // The browser and import buttons share the importing guard, so a second file cannot be
        // picked while one is being imported.
        FeedbackTextButton(
            onClick = onBrowser,
            enabled = !importing,
        ) {
            showBrowserLabel(strings, this)
        }
        FeedbackTextButton(
            onClick = onImport,
            enabled = !importing,
        ) {
            showImportLabel(strings, this)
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
    val strings = rememberAppStrings()
    // Stateless wrapper: every value and callback comes from the caller, and only the strings are
    // resolved here.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            showPromptActions(importing, onRetry, strings)
        },
        dismissButton = {
            showPromptCancelButton(onCancel, strings)
        },
        title = {
            showPromptTitle(strings)
        },
        text = {
            showFailureBody(
                onCancel = onCancel,
                message = message,
                importing = importing,
                onBrowser = onBrowser,
                onImport = onImport,
                strings = strings,
            )
        },
    )
}

private fun onUriPicked(
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    viewModel: GameDownloadViewModel,
    dependency: DependencyKind,
    onRetry: () -> Unit,
    strings: LocalizedStrings,
    shownMessage: MutableState<String>,
    importJob: MutableState<Job?>,
    uri: Uri?
) {
    // A null uri means the picker was dismissed. In that case no state changes and no job starts.
    if (uri != null) {
        // The flag is set before the coroutine launches, so the next recomposition already shows
        // the importing text and disables the buttons.
        setImporting(importing, true)
        // Storing the new Job replaces any earlier one. The UI blocks a second import while one
        // runs, so only one is live at a time.
        setJob(
            importJob,
            scope.launch {
                runImport(
                    viewModel = viewModel,
                    dependency = dependency,
                    uri = uri,
                    onRetry = onRetry,
                    strings = strings,
                    importing = importing,
                    shownMessage = shownMessage,
                )
            },
        )
    }
}

private suspend fun runImport(
    viewModel: GameDownloadViewModel,
    dependency: DependencyKind,
    uri: Uri,
    onRetry: () -> Unit,
    strings: LocalizedStrings,
    importing: MutableState<Boolean>,
    shownMessage: MutableState<String>
) {
    // Cancellation is rethrown so the coroutine really stops when cancelAndInvoke cancels it. Any
    // other exception becomes the shown message, using its own text or the generic import-failed
    // string when that text is null.
    try {
        viewModel.app.wineController.installDependencyFromUri(dependency, uri)
        // The flag is cleared before onRetry() runs, so the dialog is no longer marked as
        // importing when the retry callback sees it. finally clears it again on the error and
        // cancel paths.
        setImporting(importing, false)
        onRetry()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // After the error is stored, the finally block clears the flag, so the dialog switches
        // from the importing text to this error text.
        setMessage(
            shownMessage,
            e.message ?: strings.getFormattedString(R.string.aura_dependency_import_failed),
        )
    } finally {
        setImporting(importing, false)
    }
}

private fun launchPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // The single wildcard MIME type lets the picker offer any file type. The import call receives
    // the uri without any type check here.
    launcher.launch(arrayOf("*/*"))
}

private fun openInBrowser(
    context: Context,
    dependency: DependencyKind,
    strings: LocalizedStrings,
    shownMessage: MutableState<String>
) {
    try {
        // A failure to start the activity, for example when no app handles ACTION_VIEW for the
        // installer url, only swaps the dialog text to the browser-failed message. The dialog
        // stays open.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(dependency.installer.url)))
    } catch (e: Exception) {
        setMessage(shownMessage, strings.getFormattedString(R.string.aura_dependency_browser_failed))
    }
}

private fun cancelAndInvoke(
    onCancel: () -> Unit,
    importJob: MutableState<Job?>
) {
    // The job is cancelled before the caller's onCancel runs, so the import coroutine is already
    // cancelled by the time the caller reacts. A null job, when nothing was ever imported, is
    // skipped.
    getJob(importJob)?.cancel()
    onCancel()
}

/**
 * These helpers read and write Compose state, and each write triggers recomposition of
 * showFailureDialog, which reads all three values.
 */
private fun isImporting(state: MutableState<Boolean>): Boolean = state.value

private fun setImporting(
    state: MutableState<Boolean>,
    importing: Boolean
) {
    state.value = importing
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
    message: String
) {
    state.value = message
}
