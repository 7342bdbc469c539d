/*
 * Shows a screen for recording a Ubisoft wait trace: it lists the containers, marks those with a
 * Ubisoft launcher, and lets the user pick one, start or stop the trace, and export the recording
 * as a zip. UbisoftTracePage keeps the state in remembered holders and reloads the container list
 * and trace availability on the IO dispatcher from a LaunchedEffect. It then passes plain snapshot
 * values and callbacks to the stateless UbisoftTraceContent, which builds the settings rows.
 * Starting and exporting share the `running` flag as a busy guard and the `error` holder, which
 * also carries the success note after an export.
 */
package aura.obfuscated

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.winlator.container.ContainerManager
import com.winlator.core.RuntimeLaunchDiagnostics
import com.winlator.core.UbisoftWaitTrace
import dev.aura.console.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbisoftTracePage(
    viewModel: GameDownloadViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val strings = rememberAppStrings()
    val runningGame = viewModel.app.wineController.sessionManager.state.collectAsStateWithLifecycle()
    val containers = remember { mutableStateOf<List<TraceContainer>>(emptyList()) }
    // Kept across recreation by rememberSaveable; 0 means nothing is chosen yet, and the load
    // effect fills it in.
    val selectedId = rememberSaveable { newCounterState() }
    val running = remember { mutableStateOf(false) }
    val traceAvailable = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val active = LocalConsolePageActive.current
    // Raised on every ON_RESUME and read below as an effect key, so coming back to the screen
    // reloads the containers and trace availability.
    val resumeCount = remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { incrementCounter(resumeCount) }
    val resumeVersion = readCount(resumeCount)
    // As an effect key, the session snapshot reloads the page whenever a session starts or ends.
    val runningSnapshot = readSession(runningGame)
    LaunchedEffect(active, resumeVersion, runningSnapshot) {
        // The effect runs again when the page becomes active, because `active` is one of its keys.
        if (!active) return@LaunchedEffect
        val result = withContext(Dispatchers.IO) {
            // A failure from ContainerManager or the locator is caught here; the list keeps its
            // previous value and only the error note is set.
            runCatching {
                // A container counts as installed when findLauncher returns non-null, given its
                // root dir and a map from each drive letter to that drive's File.
                ContainerManager(context).containers.map { container ->
                    TraceContainer(
                        id = container.id,
                        name = container.name,
                        installed = UbisoftLauncherLocator.findLauncher(
                            container.rootDir,
                            container.drivesIterator().associate { it.letter to File(it.path) }
                        ) != null
                    )
                }
            }
        }
        result.onSuccess { storeContainers(containers, it) }
        if (result.isFailure) {
            storeError(error, strings.getFormattedString(R.string.aura_trace_failed))
        }
        // Auto-selects only when nothing is chosen: with A (id 3, no launcher) and B (id 5,
        // launcher), selectedId becomes 5; with no installed container it stays 0. A saved id is
        // kept even if it no longer matches a container.
        if (readCounterCopy(selectedId) == 0) {
            writeCounterCopy(selectedId, readContainersCopy(containers).firstOrNull { it.installed }?.id ?: 0)
        }
        // Trace availability is still checked when the container load failed.
        val available = withContext(Dispatchers.IO) { UbisoftWaitTrace.available(context) }
        writeBusy(traceAvailable, available)
    }
    // The picker returns a null Uri when the user cancels, and onExportPicked ignores it.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { destination ->
        onExportPicked(
            scope,
            running,
            error,
            strings,
            context,
            destination
        )
    }
    UbisoftTraceContent(
        containers = readContainers(containers),
        selectedId = readCounter(selectedId),
        busy = readFlag(running),
        anotherGameRunning = runningSnapshot != null,
        // The trace session runs under game id -2
        traceRunning = runningSnapshot?.gameId == -2,
        traceAvailable = readBusy(traceAvailable),
        error = readError(error),
        onBack = onBack,
        onSelect = { writeCounter(selectedId, it) },
        onStart = { onStartTrace(scope, running, error, lifecycle, viewModel, context, strings, selectedId) },
        onStop = { stopTraceIfActive(runningGame, viewModel) },
        onExport = { launchExport(exportLauncher, strings, error) }
    )
}

private fun newCounterState() = mutableIntStateOf(0)

private fun onStartTrace(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    error: MutableState<String?>,
    lifecycle: Lifecycle,
    viewModel: GameDownloadViewModel,
    context: Context,
    strings: LocalizedStrings,
    selectedId: MutableIntState
) {
    // Guards against re-entry, so a second tap while busy does nothing; the finally block clears
    // the flag again.
    if (readFlag(running)) return
    writeFlag(running, true)
    writeError(error, null)
    scope.launch {
        try {
            val request = withContext(Dispatchers.IO) {
                // The selected id is read when the coroutine runs, not when the button was
                // pressed.
                viewModel.app.wineController.openUbisoftWaitTrace(readCounterCopy(selectedId))
            }
            // The launch is committed and started only if the screen is still resumed; if the user
            // left while the request was opening, nothing starts and no error is shown.
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                val intent = viewModel.app.wineController.commitLaunch(request)
                try {
                    context.startActivity(intent)
                } catch (exception: Exception) {
                    // Diagnostics are closed before rethrowing, so a failed activity start does
                    // not leave them active; the outer catch then shows the message.
                    RuntimeLaunchDiagnostics.finished(context)
                    throw exception
                }
            }
        } catch (exception: Exception) {
            // Falls back to the localized failure text when the exception carries no message.
            storeError(error, exception.message ?: strings.getFormattedString(R.string.aura_trace_failed))
        } finally {
            // Runs on success, failure and cancellation, so the busy flag cannot stay set.
            applyFlag(running, false)
        }
    }
}

private fun onExportPicked(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    error: MutableState<String?>,
    strings: LocalizedStrings,
    context: Context,
    destination: Uri?
) {
    // A null destination means the picker was cancelled; while another operation is busy the pick
    // is dropped.
    if (destination == null || readFlag(running)) return
    writeFlag(running, true)
    writeError(error, null)
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // While diagnostics are active, check throws IllegalStateException, which the
                // catch below turns into the export-failed note.
                check(!RuntimeLaunchDiagnostics.isActive(context))
                // Mode "wt" truncates an existing document before writing; `use` closes the
                // stream, and checkNotNull throws if the resolver returned null.
                context.contentResolver.openOutputStream(destination, "wt").use { output ->
                    UbisoftWaitTrace.export(context, checkNotNull(output))
                }
            }
            // The success message goes through the error holder, so it shows as a footer note like
            // an error would.
            storeError(error, strings.getFormattedString(R.string.aura_trace_exported))
        } catch (exception: Exception) {
            storeError(error, strings.getFormattedString(R.string.aura_trace_export_failed))
        } finally {
            applyFlag(running, false)
        }
    }
}

private fun selectContainer(onSelect: (Int) -> Unit, container: TraceContainer) {
    onSelect(container.id)
}

private fun launchExport(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    strings: LocalizedStrings,
    error: MutableState<String?>
) {
    // launch can throw, for example when no activity handles CreateDocument; that becomes the
    // export-failed note. The string is the suggested file name.
    runCatching {
        launcher.launch("Aura-Ubisoft-Debug.zip")
    }.onFailure {
        writeError(error, strings.getFormattedString(R.string.aura_trace_export_failed))
    }
}

private fun stopTraceIfActive(runningGame: State<RunningGameSession?>, viewModel: GameDownloadViewModel) {
    // With no session this does nothing; otherwise it asks the session manager to mark that
    // session closing by its game and launch ids. It does not check for the trace id, and the Stop
    // row is enabled only while the trace runs.
    readSession(runningGame)?.let { viewModel.app.wineController.sessionManager.tryMarkClosing(it.gameId, it.launchId) }
}

/**
 * When called during composition, these read helpers subscribe the caller to the state they read.
 */
private fun readSession(state: State<RunningGameSession?>) = state.value
private fun readCount(state: MutableIntState) = state.intValue
private fun writeCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun incrementCounter(state: MutableIntState) { writeCount(state, readCount(state) + 1) }
private fun readCounter(state: MutableIntState) = state.intValue
private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }
private fun readCounterCopy(state: MutableIntState) = state.intValue
private fun writeCounterCopy(state: MutableIntState, value: Int) { state.intValue = value }
private fun readContainers(state: MutableState<List<TraceContainer>>) = state.value
private fun readContainersCopy(state: MutableState<List<TraceContainer>>) = state.value
private fun storeContainers(state: MutableState<List<TraceContainer>>, value: List<TraceContainer>) { writeContainers(state, value) }
private fun writeContainers(state: MutableState<List<TraceContainer>>, value: List<TraceContainer>) { state.value = value }
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun applyFlag(state: MutableState<Boolean>, value: Boolean) { writeFlag(state, value) }
private fun readBusy(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readError(state: MutableState<String?>) = state.value
private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }
private fun storeError(state: MutableState<String?>, value: String?) { writeError(state, value) }

@Composable
fun UbisoftTraceContent(
    containers: List<TraceContainer>,
    selectedId: Int,
    busy: Boolean,
    anotherGameRunning: Boolean,
    traceRunning: Boolean,
    traceAvailable: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSelect: (Int) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onExport: () -> Unit
) {
    // Stateless: every value comes from the caller, and each click is forwarded as a callback.
    val strings = rememberAppStrings()
    SettingsList(
        title = strings.getFormattedString(R.string.aura_trace_title),
        onBack = onBack,
        items = buildList {
            // Each row's key is built from the container id; a row is clickable only when the page
            // is idle, no session runs and the container has a launcher.
            containers.forEach { container ->
                add(
                    SettingsItem(
                        key = "container:${container.id}",
                        title = "${container.name} (#${container.id})",
                        description = strings.getFormattedString(if (container.installed) R.string.aura_trace_client_ready else R.string.aura_trace_no_client),
                        enabled = !busy && !anotherGameRunning && container.installed,
                        chosen = selectedId == container.id,
                        onClick = { selectContainer(onSelect, container) }
                    )
                )
            }
            // A selectedId that matches no installed container, such as 0 or a removed id,
            // disables Start.
            add(
                SettingsItem(
                    "start",
                    strings.getFormattedString(R.string.aura_trace_start),
                    strings.getFormattedString(R.string.aura_trace_description),
                    enabled = !busy && !anotherGameRunning && containers.any { it.id == selectedId && it.installed },
                    onClick = onStart
                )
            )
            // This row ignores anotherGameRunning, because a running trace is itself a session and
            // sets that flag as well.
            add(
                SettingsItem(
                    "stop",
                    strings.getFormattedString(R.string.aura_trace_stop),
                    strings.getFormattedString(R.string.aura_trace_stop_description),
                    enabled = !busy && traceRunning,
                    onClick = onStop
                )
            )
            // Export is blocked while any session runs, the trace included, and until a trace is
            // available.
            add(
                SettingsItem(
                    "export",
                    strings.getFormattedString(R.string.aura_trace_export),
                    strings.getFormattedString(R.string.aura_trace_export_description),
                    enabled = !busy && !anotherGameRunning && traceAvailable,
                    onClick = onExport
                )
            )
        },
        footer = {
            if (busy) SettingsNote(strings.getFormattedString(R.string.aura_processing_diagnostic_record))
            if (containers.none { it.installed }) SettingsNote(strings.getFormattedString(R.string.aura_trace_no_client))
            if (anotherGameRunning) SettingsNote(strings.getFormattedString(if (traceRunning) R.string.aura_trace_running else R.string.aura_another_game_running))
            error?.let { SettingsNote(it) }
        }
    )
}
