/*
 * Holds what a diagnostics screen shows as Compose snapshot state: the last crash record, the
 * latest launch snapshot, whether three on-disk log bundles exist, a loading flag, an error and a
 * notice. refresh, copyLaunch, the three exports and clear each go through runExclusive. Their
 * file and content-resolver work runs on the injected dispatcher inside runCatching, and their
 * state writes come after withContext returns. A Mutex lets only one such block run at a time, and
 * a pending counter keeps loading true until the last one ends. The read and clear actions return
 * early while loading, but exports always queue.
 */
package aura.obfuscated

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import com.winlator.core.AppCrashDiagnostics
import com.winlator.core.CrashRecord
import com.winlator.core.GameDiagnosticArchive
import com.winlator.core.RuntimeLaunchDiagnostics
import com.winlator.core.RuntimeLaunchSnapshot
import com.winlator.core.UnityDebugLogs
import dev.aura.console.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Stable
class DiagnosticsController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val strings: () -> StringResolver,
    private val onRefreshRequested: () -> Unit,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Each public property below is backed by one of these states, and the setters are private, so
     * only this controller's methods change what the screen sees.
     */
    private val crashRecordState = mutableStateOf<CrashRecord?>(null)
    private val launchSnapshotState = mutableStateOf<RuntimeLaunchSnapshot?>(null)
    private val loadingState = mutableStateOf(false)
    private val errorState = mutableStateOf<String?>(null)
    private val noticeState = mutableStateOf<String?>(null)
    private val dependencyAvailableState = mutableStateOf(false)
    private val unityAvailableState = mutableStateOf(false)
    private val gameAvailableState = mutableStateOf(false)
    /**
     * The mutex serialises operation blocks, and pendingOperations counts blocks launched but not
     * yet finished, so loading can span several queued operations.
     */
    private val operationMutex = Mutex()
    private var pendingOperations = 0

    var crashRecord: CrashRecord?
        get() = crashRecordState.value
        private set(value) { crashRecordState.value = value }

    var launchSnapshot: RuntimeLaunchSnapshot?
        get() = launchSnapshotState.value
        private set(value) { launchSnapshotState.value = value }

    var loading: Boolean
        get() = loadingState.value
        private set(value) { loadingState.value = value }

    var errorMessage: String?
        get() = errorState.value
        private set(value) { errorState.value = value }

    var notice: String?
        get() = noticeState.value
        private set(value) { noticeState.value = value }

    var dependencyAvailable: Boolean
        get() = dependencyAvailableState.value
        private set(value) { dependencyAvailableState.value = value }

    var unityAvailable: Boolean
        get() = unityAvailableState.value
        private set(value) { unityAvailableState.value = value }

    var gameAvailable: Boolean
        get() = gameAvailableState.value
        private set(value) { gameAvailableState.value = value }

    // Names the diagnostics page reads the state by.
    val isLoading: Boolean get() = loading
    /**
     * status exposes only errorMessage; notice is read on its own.
     */
    val status: String? get() = errorMessage
    val isDependencyExported: Boolean get() = dependencyAvailable
    val isUnityExported: Boolean get() = unityAvailable
    val isGameExported: Boolean get() = gameAvailable

    /**
     * The availability checks and the exports both call these helpers, so they see the same
     * folders under the app's private files directory.
     */
    private fun dependencyInstallDir(): File = File(context.filesDir, "diagnostics/dependency-install")

    private fun unityPlayerDir(): File = File(context.filesDir, "diagnostics/unity-player")

    private fun gameBundleDir(): File = File(context.filesDir, "diagnostics/game-bundle")

    // Runs operations one at a time; loading stays true while any operation is pending.
    fun runExclusive(block: suspend () -> Unit) {
        // The counter and loading change before launch, so a call made right after this one
        // already sees loading true. Example: two exports queued give 2; after the first ends it
        // is 1 and loading stays true; after the second it is 0 and loading is false.
        pendingOperations += 1
        loading = true
        // UNDISPATCHED runs the block at once on the calling thread up to its first suspension. If
        // the scope is already cancelled, ensureActive throws there, and the finally still takes
        // the counter back down.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                currentCoroutineContext().ensureActive()
                // Only one block holds the lock at a time; later ones suspend here until it is
                // released.
                operationMutex.withLock {
                    block()
                }
            } finally {
                pendingOperations -= 1
                loading = pendingOperations > 0
            }
        }
    }

    private fun copyToClipboard(text: String) {
        // A failure to get the clipboard service or set the clip is caught and turned into the
        // failure notice instead of an exception. The clip label is a localized string.
        val copied = runCatching {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard.setPrimaryClip(
                ClipData.newPlainText(
                    strings().getFormattedString(R.string.aura_crash_diagnostics),
                    text,
                ),
            )
        }.isSuccess
        // Both outcomes go to notice, not errorMessage, so a failed copy does not replace the
        // screen's status text.
        notice = if (copied) {
            strings().getFormattedString(R.string.aura_diagnostics_copied)
        } else {
            strings().getFormattedString(R.string.aura_could_not_copy_please_try_again)
        }
    }

    /**
     * Precedence is loading, then error, then crash record, then the empty message. For example,
     * with both an error and a record set, the error text is returned.
     */
    fun describeState(strings: StringResolver): String {
        if (loading) {
            return strings.getFormattedString(R.string.aura_reading_the_last_crash_record)
        }
        if (errorMessage != null) {
            return errorMessage!!
        }
        if (crashRecord != null) {
            // Shown as the record's time label, a middle dot, then its kind label localized
            // through the given resolver.
            return crashRecord!!.timeLabel + " \u00b7 " + strings.localize(crashRecord!!.kind.label)
        }
        return strings.getFormattedString(R.string.aura_no_crash_records_stored_on_this_device)
    }

    fun refresh() {
        // Returns instead of queueing, so repeated taps during any running operation start no
        // extra reads.
        if (loading) {
            return
        }
        runExclusive {
            errorMessage = null
            // runCatching sits inside withContext, so an exception from the file reads comes back
            // as a failed Result instead of escaping the launched coroutine.
            withContext(dispatcher) {
                runCatching {
                    val snapshot = RuntimeLaunchDiagnostics.latestLaunch(context)
                    ReadResult(
                        AppCrashDiagnostics.refresh(context),
                        snapshot,
                        LogFiles.hasLogBundle(dependencyInstallDir()),
                        UnityDebugLogs.available(unityPlayerDir()),
                        GameDiagnosticArchive.available(gameBundleDir()),
                    )
                }
            }.onSuccess { result ->
                crashRecord = result.crash
                launchSnapshot = result.launch
                dependencyAvailable = result.dependency
                unityAvailable = result.unity
                gameAvailable = result.game
            }.onFailure {
                errorMessage = strings()
                    .getFormattedString(R.string.aura_could_not_read_diagnostics_close_this_panel)
            }
        }
    }

    fun copy() {
        if (loading) {
            return
        }
        // Copies the report already held, on the calling thread and outside runExclusive; it does
        // nothing when no record is loaded.
        val record = crashRecord ?: return
        copyToClipboard(record.report)
    }

    fun copyLaunch() {
        if (loading) {
            return
        }
        runExclusive {
            errorMessage = null
            withContext(dispatcher) {
                // Reads the latest launch again instead of using the cached launchSnapshot.
                runCatching { RuntimeLaunchDiagnostics.latestLaunch(context) }
            }.onSuccess { snapshot ->
                launchSnapshot = snapshot
                // A null snapshot still clears launchSnapshot, but then nothing is copied and no
                // notice is set.
                if (snapshot != null) {
                    copyToClipboard(snapshot.report)
                }
            }.onFailure {
                errorMessage = strings()
                    .getFormattedString(R.string.aura_could_not_read_diagnostics_close_this_panel)
            }
        }
    }

    /**
     * Unlike refresh and copy, the exports do not check loading, so they wait on the mutex behind
     * any running operation.
     */
    fun exportDependencyInstall(uri: Uri) {
        runExclusive {
            errorMessage = null
            notice = null
            withContext(dispatcher) {
                runCatching {
                    // The check throws inside runCatching, so onFailure can tell an absent bundle
                    // from a write error by the exception type.
                    if (!LogFiles.hasLogBundle(dependencyInstallDir())) {
                        throw ExportUnavailableException()
                    }
                    // Mode "wt" opens for writing and truncates what the target held. A null
                    // stream fails checkNotNull and shows the export-failed message, and use
                    // closes the stream either way.
                    context.contentResolver.openOutputStream(uri, "wt").use { stream ->
                        checkNotNull(stream)
                        LogFiles.copyLogBundle(dependencyInstallDir(), stream)
                    }
                    // Ends the block with Unit, making the result a Result<Unit> whatever the copy
                    // call returns.
                    Unit
                }
            }.onSuccess {
                notice = strings().getFormattedString(R.string.aura_dependency_exported)
            }.onFailure { error ->
                errorMessage = strings().getFormattedString(
                    if (error is ExportUnavailableException) {
                        R.string.aura_dependency_export_unavailable
                    } else {
                        R.string.aura_dependency_export_failed
                    },
                )
            }
        }
    }

    fun exportUnityDebugLogs(uri: Uri) {
        runExclusive {
            errorMessage = null
            notice = null
            withContext(dispatcher) {
                runCatching {
                    RuntimeLaunchDiagnostics.latestLaunch(context)
                    if (!UnityDebugLogs.available(unityPlayerDir())) {
                        throw ExportUnavailableException()
                    }
                    context.contentResolver.openOutputStream(uri, "wt").use { stream ->
                        UnityDebugLogs.export(unityPlayerDir(), checkNotNull(stream))
                    }
                    Unit
                }
            }.onSuccess {
                notice = strings().getFormattedString(R.string.aura_unity_debug_exported)
            }.onFailure { error ->
                errorMessage = strings().getFormattedString(
                    if (error is ExportUnavailableException) {
                        R.string.aura_unity_debug_export_unavailable
                    } else {
                        R.string.aura_unity_debug_export_failed
                    },
                )
            }
        }
    }

    fun exportGameBundle(uri: Uri) {
        runExclusive {
            errorMessage = null
            notice = null
            withContext(dispatcher) {
                runCatching {
                    // Same pattern as the other exports: the availability check selects the
                    // unavailable message, and any other exception selects the failed one.
                    if (!GameDiagnosticArchive.available(gameBundleDir())) {
                        throw ExportUnavailableException()
                    }
                    context.contentResolver.openOutputStream(uri, "wt").use { stream ->
                        GameDiagnosticArchive.export(gameBundleDir(), checkNotNull(stream))
                    }
                }
            }.onSuccess {
                notice = strings().getFormattedString(R.string.aura_game_bundle_exported)
            }.onFailure { error ->
                errorMessage = strings().getFormattedString(
                    if (error is ExportUnavailableException) {
                        R.string.aura_game_bundle_unavailable
                    } else {
                        R.string.aura_game_bundle_export_failed
                    },
                )
            }
        }
    }

    fun clear() {
        // Runs only when idle and a record is loaded, so there is always something to clear.
        if (!loading && crashRecord != null) {
            runExclusive {
                errorMessage = null
                notice = null
                withContext(dispatcher) {
                    runCatching { AppCrashDiagnostics.clear(context) }
                }.onSuccess {
                    // The local record is dropped at once, and onRefreshRequested is called only
                    // after the clear has succeeded and the notice is set.
                    crashRecord = null
                    notice = strings().getFormattedString(R.string.aura_diagnostic_record_cleared)
                    onRefreshRequested()
                }.onFailure {
                    errorMessage = strings()
                        .getFormattedString(R.string.aura_could_not_clear_the_record_it_has)
                }
            }
        }
    }

    /**
     * Extends IOException and is thrown only by the export availability checks, where onFailure
     * matches it to choose the unavailable message.
     */
    class ExportUnavailableException : IOException()

    /**
     * Carries the five values read in refresh so they are assigned together after the dispatcher
     * work completes.
     */
    data class ReadResult(
        val crash: CrashRecord?,
        val launch: RuntimeLaunchSnapshot?,
        val dependency: Boolean,
        val unity: Boolean,
        val game: Boolean,
    )
}
