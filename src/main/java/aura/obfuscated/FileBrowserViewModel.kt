/*
 * Drives a file browser over a set of document roots and copies a chosen file or folder to a
 * user-picked document. Navigation is two parallel stacks kept in the SavedStateHandle, one of
 * paths and one of page indexes, and every change to them calls refresh, which lists the top path
 * off the main thread into the browser flow. Saving runs in three calls: examinePendingExport
 * stores the source and name, the caller shows a picker, and destinationChosen or onPickerFailed
 * takes the result. The pending keys outlive process death, so init can remove a half-written
 * destination.
 */
package aura.obfuscated

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.winlator.xenvironment.RootFS
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileBrowserViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    companion object {
        /**
         * Keys into savedState; clearPending removes the last three once a save ends.
         */
        private const val STACK_KEY = "winlator.files.stack"
        private const val PAGES_KEY = "winlator.files.pages"
        private const val PENDING_KEY = "winlator.files.pending"
        private const val NAME_KEY = "winlator.files.name"
        private const val DESTINATION_KEY = "winlator.files.destination"
    }

    private val mutableBrowser = MutableStateFlow(BrowserPage())
    val browser: StateFlow<BrowserPage> = mutableBrowser.asStateFlow()

    /**
     * A pending source that survived recreation means a picker was open, so the state starts in
     * picking mode.
     */
    private val mutableImport = MutableStateFlow(
        WinlatorExportState(picking = savedState.get<String>(PENDING_KEY) != null),
    )
    val import: StateFlow<WinlatorExportState> = mutableImport.asStateFlow()

    private var listingJob: Job? = null
    private var importJob: Job? = null

    init {
        refresh()
        // A destination left over from an interrupted save holds a partial document; remove it.
        savedState.get<String>(DESTINATION_KEY)?.let { destination ->
            mutableImport.value = WinlatorExportState(running = true)
            // The destination key is only set while a copy runs, so seeing it here means the
            // process died mid-copy.
            viewModelScope.launch {
                val removed = withContext(Dispatchers.IO) { deleteDocument(Uri.parse(destination)) }
                clearPending()
                mutableImport.value = WinlatorExportState(
                    notice = if (removed) SaveResult.INTERRUPTED else SaveResult.FAILED_PARTIAL,
                )
            }
        }
    }

    /**
     * Starts at the empty path, which lists only the roots; open pushes and onPathPopped pops both
     * stacks together, so their sizes stay equal.
     */
    val pathStack: ArrayList<String> get() = savedState[STACK_KEY] ?: arrayListOf("")
    val pageStack: ArrayList<Int> get() = savedState[PAGES_KEY] ?: arrayListOf(0)
    val canGoUp: Boolean get() = pathStack.size > 1

    private fun rootEntries(): List<WinlatorRoot> =
        DocumentScanner.roots(getApplication<Application>().filesDir, RootFS.find(getApplication()).rootDir)

    private fun parse(path: String): WinlatorLocation =
        WinlatorLocation(path.substringBefore('/'), path.substringAfter('/', ""))

    fun open(location: WinlatorLocation) {
        savedState[STACK_KEY] = ArrayList(pathStack + location.fullPath)
        savedState[PAGES_KEY] = ArrayList(pageStack + 0)
        refresh()
    }

    fun onPathPopped(): Boolean {
        if (!canGoUp) return false
        savedState[STACK_KEY] = ArrayList(pathStack.dropLast(1))
        savedState[PAGES_KEY] = ArrayList(pageStack.dropLast(1))
        refresh()
        return true
    }

    fun changePage(index: Int) {
        // Clamped to the current page count, and written to the top of the page stack so the page
        // survives recreation.
        val target = index.coerceIn(0, browser.value.pageCount - 1)
        savedState[PAGES_KEY] = ArrayList(pageStack.dropLast(1) + target)
        mutableBrowser.value = browser.value.copy(index = target)
    }

    fun refresh() {
        // Cancelling the earlier listing keeps a slow, stale result from overwriting the newer
        // path.
        listingJob?.cancel()
        val path = pathStack.last()
        val page = pageStack.last()
        // Shows a loading page for the new path at once.
        mutableBrowser.value = BrowserPage(key = path)
        listingJob = viewModelScope.launch {
            mutableBrowser.value = try {
                withContext(Dispatchers.IO) { listPage(path, page) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BrowserPage(key = path, loading = false, failed = true)
            }
        }
    }

    private suspend fun listPage(path: String, page: Int): BrowserPage {
        val roots = rootEntries()
        // The empty path shows only the roots.
        if (path.isEmpty()) return BrowserPage(roots = roots, loading = false)
        val scanner = DocumentScanner(roots)
        val file = scanner.locate(parse(path))
        val context = currentCoroutineContext()
        // The callback lets a long listing stop as soon as refresh cancels this job.
        val entries = if (file.isDirectory) scanner.list(file.location) { context.ensureActive() } else emptyList()
        val preview = if (file.isDirectory) null else scanner.preview(file.location)
        return BrowserPage(
            key = path,
            roots = roots,
            file = file,
            entries = entries,
            preview = preview,
            index = page.coerceAtMost(maxOf(0, (entries.size - 1) / 50)),
            loading = false,
        )
    }

    fun examinePendingExport(): WinlatorExportRequest? {
        val file = browser.value.file ?: return null
        // Returns null while a save is busy, so a second request cannot replace the stored source.
        if (import.value.isBusy) return null
        // Folders are offered as a zip, so "Saves" is named "Saves.zip".
        val name = file.name.let { if (file.isDirectory) "$it.zip" else it }
        savedState[PENDING_KEY] = file.location.fullPath
        savedState[NAME_KEY] = name
        mutableImport.value = WinlatorExportState(picking = true, name = name)
        return WinlatorExportRequest(name, file.isDirectory)
    }

    fun onPickerFailed() {
        clearPending()
        mutableImport.value = WinlatorExportState(notice = SaveResult.PICKER_FAILED)
    }

    fun cancelExport() {
        importJob?.cancel()
    }

    fun destinationChosen(destination: Uri?) {
        // With no stored source there is nothing to save, so the result is ignored.
        val source = savedState.get<String>(PENDING_KEY) ?: return
        val name = savedState.get<String>(NAME_KEY).orEmpty()
        // A null destination means the picker was dismissed.
        if (destination == null) {
            clearPending()
            mutableImport.value = WinlatorExportState(notice = SaveResult.CANCELLED)
            return
        }
        // Drops a second destination while a copy is still running.
        if (importJob?.isActive == true) return
        savedState[DESTINATION_KEY] = destination.toString()
        mutableImport.value = WinlatorExportState(running = true, name = name)
        // Started lazily so importJob is assigned before the body can run, letting cancelExport
        // reach it from the start.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                try {
                    val copied = withContext(Dispatchers.IO) {
                        val context = currentCoroutineContext()
                        val scanner = DocumentScanner(rootEntries())
                        var lastMeasurement = 0L
                        // Mode "wt" truncates any existing content; a null stream becomes an
                        // IOException and takes the cleanup path.
                        getApplication<Application>().contentResolver.openOutputStream(destination, "wt")?.use { output ->
                            scanner.copyTo(
                                location = parse(source),
                                output = output,
                                checkCancelled = { context.ensureActive() },
                            ) { bytes ->
                                // Progress updates are throttled to one per 100 ms.
                                val now = System.nanoTime()
                                // With updates 40 ms and then 120 ms after the last one, only the
                                // 120 ms update is published.
                                if (now - lastMeasurement >= 100_000_000L) {
                                    mutableImport.value = WinlatorExportState(
                                        running = true,
                                        progress = bytes,
                                        name = name,
                                    )
                                    lastMeasurement = now
                                }
                            }
                        } ?: throw IOException("Document provider did not return a stream")
                    }
                    mutableImport.value = WinlatorExportState(progress = copied, notice = SaveResult.SAVED, name = name)
                } catch (exception: Exception) {
                    // The partial document is removed even after cancellation; FAILED_PARTIAL
                    // means it could not be removed.
                    withContext(NonCancellable) {
                        val removed = withContext(Dispatchers.IO) { deleteDocument(destination) }
                        val notice = when {
                            !removed -> SaveResult.FAILED_PARTIAL
                            exception is CancellationException -> SaveResult.CANCELLED
                            else -> SaveResult.FAILED
                        }
                        mutableImport.value = WinlatorExportState(notice = notice, name = name)
                    }
                }
            } finally {
                // Runs on success, failure and cancellation, so the saved keys never outlive the
                // copy.
                clearPending()
            }
        }
        importJob = job
        job.start()
    }

    private fun clearPending() {
        savedState.remove<String>(PENDING_KEY)
        savedState.remove<String>(NAME_KEY)
        savedState.remove<String>(DESTINATION_KEY)
    }

    /**
     * Any exception from the provider counts as not removed.
     */
    private fun deleteDocument(uri: Uri): Boolean = runCatching {
        DocumentsContract.deleteDocument(getApplication<Application>().contentResolver, uri)
    }.getOrDefault(false)
}
