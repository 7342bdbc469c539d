/*
 * Builds a file browser screen that reads the browser and export flows from FileBrowserViewModel
 * and renders them as one flat settings list plus an export status block. WinlatorFilesPage wires
 * the view model into WinlatorFilesContent, which turns a BrowserPage into items: cancel, export,
 * roots or entries, paging, copy and refresh. Back first asks the view model to pop a path and
 * only leaves the screen when nothing was popped. Export is two-step: the view model hands out a
 * pending export, a zip or plain save picker is launched with its title, and the picked Uri
 * returns through destinationChosen. Each folder page gets its own saveable state keyed by page
 * key and index.
 */
package aura.obfuscated

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.NavigateBefore
import androidx.compose.material.icons.automirrored.rounded.NavigateNext
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import aura.obfuscated.TransferFormat.formatSize as formatBytes
import dev.aura.console.R
import java.text.DateFormat
import java.util.Date

@Composable
fun WinlatorFilesPage(onBack: () -> Unit) {
    val browserViewModel = viewModel<FileBrowserViewModel>()
    val browserState by browserViewModel.browser.collectAsStateWithLifecycle()
    val exportState by browserViewModel.import.collectAsStateWithLifecycle()
    // Both launchers hand the picked Uri, null when the picker is dismissed, to destinationChosen.
    // They differ only in MIME type, and launchPendingExport picks one from the pending export's
    // zip flag.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream"), browserViewModel::destinationChosen)
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip"), browserViewModel::destinationChosen)

    // The system back handler and the list's back button share this action, so both pop a folder
    // level before leaving the page.
    val backAction = { popPathOrExit(browserViewModel, onBack) }
    // The handler is enabled only while LocalPageActive provides true, and only this path is
    // wrapped in feedbackAction.
    BackHandler(enabled = LocalPageActive.current, onBack = feedbackAction(backAction))

    WinlatorFilesContent(browserState, exportState, backAction, browserViewModel::open, browserViewModel::refresh, browserViewModel::changePage, { launchPendingExport(browserViewModel, zipLauncher, fileLauncher) }, browserViewModel::cancelExport)
}

@Composable
fun WinlatorFilesContent(state: BrowserPage, exportState: WinlatorExportState, onBack: () -> Unit, onOpen: (WinlatorLocation) -> Unit, onRefresh: () -> Unit, onPage: (Int) -> Unit, onExport: () -> Unit, onCancel: () -> Unit) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val saveableStateHolder = rememberSaveableStateHolder()
    // This is null when no file is open or when the open file's root id matches none of the listed
    // roots.
    val currentRoot = state.roots.find { it.id == state.file?.location2?.root }
    val currentFile = state.file
    // With no file open the generic title is shown. At the top of a known root, where the path is
    // empty, the root's title is used. Anywhere else the open file's name is used.
    val title = when {
        currentFile == null -> strings.getFormattedString(R.string.aura_files_title)
        currentFile.location2.path.isEmpty() && currentRoot != null -> rootTitle(currentRoot, strings)
        else -> currentFile.name2
    }
    // Items are shown in the order they are added. Their keys carry "_", "root:" or "entry:"
    // prefixes so FileListPage can name its focus target.
    val items = mutableListOf<SettingsItem>()
    // Cancel is added before the loading check, so it stays reachable while a folder is loading or
    // has failed.
    if (exportState.isRunning) items.add(SettingsItem(key = "_cancel", title = strings.getFormattedString(R.string.aura_files_cancel_export), description = "", icon = Icons.Rounded.Close, onClick = onCancel))
    // While loading or failed, only cancel and refresh are offered.
    if (!state.isLoading && !state.isFailed) {
        val file = state.file
        if (file != null) {
            val exportTitle = if (file.isDirectory2) R.string.aura_files_export_folder else R.string.aura_files_export_file
            // Export is disabled while exportState.isBusy, so a second picker or copy cannot start
            // over a running one.
            items.add(SettingsItem(key = "_export", title = strings.getFormattedString(exportTitle), description = strings.getFormattedString(R.string.aura_files_choose_destination), enabled = !exportState.isBusy, icon = Icons.Rounded.SaveAlt, onClick = onExport))
        }
        // An empty page key means the home screen, the same test FileListPage and FileBodyContent
        // use. Roots are listed only there.
        if (state.key.isEmpty()) state.roots.forEach { root ->
            val hint = when (root.kind) {
                ComponentSource.STEAM -> R.string.aura_files_steam_hint
                ComponentSource.LOCAL -> R.string.aura_files_local_hint
                ComponentSource.CONTAINER -> R.string.aura_files_container_hint
                ComponentSource.SYSTEM -> R.string.aura_files_system_hint
            }
            // Opening a root builds a WinlatorLocation from the root id alone.
            items.add(SettingsItem(key = "root:${root.id}", title = rootTitle(root, strings), description = strings.getFormattedString(hint), icon = Icons.Rounded.FolderOpen, onClick = { onOpen(WinlatorLocation(root.id)) }))
        }
        // Only pageEntries, the current page's slice, become items. Unreadable entries are
        // disabled and get the unavailable title. Folders get a trailing slash, so "Games" shows
        // as "Games/". Keys come from names, so two entries with the same name on one page would
        // share a key.
        state.pageEntries.forEach { entry ->
            items.add(SettingsItem(key = "entry:${entry.name2}", title = if (!entry.isAccessible2) strings.getFormattedString(R.string.aura_files_unavailable_entry, entry.name2) else if (entry.isDirectory2) "${entry.name2}/" else entry.name2, description = entryDetails(entry, strings), enabled = entry.isAccessible2, icon = if (entry.isDirectory2) Icons.Rounded.FolderOpen else Icons.Rounded.Description, onClick = { onOpen(entry.location2) }))
        }
        // Index is zero-based. With pageCount 3, index 0 shows only Next, index 2 shows only
        // Previous, and a single page shows neither.
        if (state.index > 0) items.add(SettingsItem(key = "_previous", title = strings.getFormattedString(R.string.aura_files_previous), description = "", icon = Icons.AutoMirrored.Rounded.NavigateBefore, onClick = { onPage(state.index - 1) }))
        if (state.index + 1 < state.pageCount) items.add(SettingsItem(key = "_next", title = strings.getFormattedString(R.string.aura_files_next), description = "", icon = Icons.AutoMirrored.Rounded.NavigateNext, onClick = { onPage(state.index + 1) }))
        val preview = state.preview
        if (preview != null) {
            val previewHint = if (preview.truncated) R.string.aura_files_preview_truncated else R.string.aura_files_preview_hint
            // The clip label is the open file's name, or "Winlator" if none. The text copied is
            // preview.textValue, which the description marks as truncated when preview.truncated
            // is set.
            items.add(SettingsItem(key = "_copy", title = strings.getFormattedString(R.string.aura_files_copy_preview), description = strings.getFormattedString(previewHint), icon = Icons.Rounded.ContentCopy, onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(state.file?.name2 ?: "Winlator", preview.textValue))
                Toast.makeText(context, strings.getFormattedString(R.string.aura_files_copied), Toast.LENGTH_SHORT).show()
            }))
        }
    }
    // Refresh is always added last and is disabled while loading.
    items.add(SettingsItem(key = "_refresh", title = strings.getFormattedString(R.string.aura_refresh), description = "", enabled = !state.isLoading, icon = Icons.Rounded.Refresh, onClick = onRefresh))
    val list = items.toList()

    Column(modifier = Modifier.fillMaxSize()) {
        // This block appears while an export is busy or once a result exists. A running export
        // shows the bytes and files copied over an indeterminate bar. Picking shows the
        // destination prompt.
        if (exportState.isBusy || exportState.result != null) {
            Column(modifier = Modifier.settingsTextInsets().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (exportState.isRunning) {
                    SettingsNote(text = strings.getFormattedString(R.string.aura_files_exporting, exportState.displayName, formatBytes(exportState.progress.bytesCopied), exportState.progress.filesCopied))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else if (exportState.isPicking) {
                    SettingsNote(text = strings.getFormattedString(R.string.aura_files_choose_destination))
                }
                val result = exportState.result
                if (result != null) {
                    val message = when (result) {
                        ExportResult.SAVED -> strings.getFormattedString(R.string.aura_files_saved, exportState.displayName)
                        ExportResult.CANCELLED -> strings.getFormattedString(R.string.aura_files_cancelled)
                        ExportResult.FAILED -> strings.getFormattedString(R.string.aura_files_export_failed)
                        ExportResult.FAILED_PARTIAL -> strings.getFormattedString(R.string.aura_files_partial)
                        ExportResult.INTERRUPTED -> strings.getFormattedString(R.string.aura_files_interrupted)
                        ExportResult.PICKER_FAILED -> strings.getFormattedString(R.string.aura_files_picker_failed)
                    }
                    // Only FAILED, FAILED_PARTIAL and PICKER_FAILED use error styling. CANCELLED
                    // and INTERRUPTED appear as plain notes.
                    SettingsNote(text = message, error = setOf(ExportResult.FAILED, ExportResult.FAILED_PARTIAL, ExportResult.PICKER_FAILED).contains(result))
                    // Skipped files are reported only alongside a SAVED result.
                    if (result == ExportResult.SAVED && exportState.progress.skippedFiles > 0) {
                        SettingsNote(text = strings.getFormattedString(R.string.aura_files_skipped, exportState.progress.skippedFiles))
                    }
                }
            }
        }
        Box(modifier = Modifier.weight(1f)) {
            if (state.isLoading) {
                // The loading view has its own key, an empty item list and the generic title. Back
                // stays usable there.
                key("loading") {
                    SettingsList(items = emptyList(), title = strings.getFormattedString(R.string.aura_files_title), onBack = onBack) {
                        SettingsNote(text = strings.getFormattedString(R.string.aura_game_info_loading))
                    }
                }
            } else {
                // Each folder page keeps its own saved scroll and focus state.
                saveableStateHolder.SaveableStateProvider("${state.key}#${state.index}") {
                    // For example, page key "abc" at index 1 saves under "abc#1", and the home
                    // screen at index 0 saves under "#0".
                    FileListPage(list, title, onBack, state, strings, currentRoot)
                }
            }
        }
    }
}

@Composable
private fun FileListPage(list: List<SettingsItem>, title: String, onBack: () -> Unit, page: BrowserPage, strings: LocalizedStrings, root: WinlatorRoot?) {
    // Inside a folder focus the first readable entry, on the home screen the first root.
    val focusKey = if (page.key.isNotEmpty()) {
        // "_export" is the fallback when no entry on the page is readable. That key exists only
        // when a file is open.
        page.pageEntries.firstOrNull { it.isAccessible2 }?.let { "entry:${it.name2}" } ?: "_export"
    } else {
        // On the home screen with no roots the focus key is null.
        page.roots.firstOrNull()?.let { "root:${it.id}" }
    }
    // hasDetails is true only when a text preview exists.
    SettingsList(items = list, title = title, onBack = onBack, initialKey = focusKey, hasDetails = page.preview != null) {
        FileBodyContent(page, strings, root)
    }
}

/**
 * The checks run in order: loading, then failed, then the content notes.
 */
@Composable
private fun ColumnScope.FileBodyContent(page: BrowserPage, strings: LocalizedStrings, root: WinlatorRoot?) {
    if (page.isLoading) SettingsNote(text = strings.getFormattedString(R.string.aura_game_info_loading))
    else if (page.isFailed) SettingsNote(text = strings.getFormattedString(R.string.aura_files_read_failed), error = true)
    else {
        // On the home screen the note says there are no roots when the root list is empty, and
        // otherwise shows the home hint.
        if (page.key.isEmpty()) SettingsNote(text = strings.getFormattedString(if (page.roots.isEmpty()) R.string.aura_files_no_roots else R.string.aura_files_home_hint))
        val file = page.file
        if (file != null) {
            val path = file.location2.path.replace('/', '\\')
            val location = root?.let { rootTitle(it, strings) }.orEmpty() + if (path.isEmpty()) "" else " / $path"
            SettingsNote(text = location)
            SettingsNote(text = entryDetails(file, strings))
            if (file.isDirectory2) {
                // Page numbers are shown one-based, so index 0 of 3 reads as 1 of 3. The count
                // uses all entries, not just this page's slice.
                SettingsNote(text = strings.getFormattedString(R.string.aura_files_page, page.index + 1, page.pageCount, page.entries.size))
                if (page.entries.isEmpty()) SettingsNote(text = strings.getFormattedString(R.string.aura_files_empty))
            }
        }
        val preview = page.preview
        if (preview != null) {
            SettingsNote(text = strings.getFormattedString(if (preview.truncated) R.string.aura_files_preview_truncated else R.string.aura_files_preview_hint))
            SelectionContainer {
                SettingsNote(text = preview.textValue)
            }
        }
        val current = page.file
        // A file with no preview is reported as binary.
        if (current != null && !current.isDirectory2 && page.preview == null) SettingsNote(text = strings.getFormattedString(R.string.aura_files_binary))
    }
}

/**
 * Only container roots include the root's own name in their title.
 */
private fun rootTitle(root: WinlatorRoot, strings: LocalizedStrings): String = when (root.kind) {
    ComponentSource.STEAM -> strings.getFormattedString(R.string.aura_files_steam)
    ComponentSource.LOCAL -> strings.getFormattedString(R.string.aura_files_local)
    ComponentSource.CONTAINER -> strings.getFormattedString(R.string.aura_files_container, root.name)
    ComponentSource.SYSTEM -> strings.getFormattedString(R.string.aura_files_system)
}

/**
 * Parts are joined with a middle dot in the order kind, date, link. Folders show the folder hint
 * instead of a size, and a lastModified of 0 or less drops the date. A symlinked file with no date
 * reads as its size, a dot, and the link label. Unreadable entries return only the unavailable
 * text.
 */
private fun entryDetails(entry: WinlatorEntry, strings: LocalizedStrings): String {
    if (!entry.isAccessible2) return strings.getFormattedString(R.string.aura_files_unavailable)
    val kind = if (entry.isDirectory2) strings.getFormattedString(R.string.aura_files_folder_hint) else formatBytes(entry.sizeBytes)
    // The date and time use the device locale's short style.
    val modified = entry.lastModified.takeIf { it > 0L }?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) }
    val link = if (entry.isSymlink) strings.getFormattedString(R.string.aura_files_link) else null
    return listOfNotNull(kind, modified, link).joinToString(" \u00b7 ")
}

private fun popPathOrExit(browserViewModel: FileBrowserViewModel, onBack: () -> Unit) {
    // onPathPopped reports whether the view model moved up a level. Only when it returns false
    // does the page close.
    if (!browserViewModel.onPathPopped()) onBack()
}

private fun launchPendingExport(browserViewModel: FileBrowserViewModel, zipLauncher: ManagedActivityResultLauncher<String, Uri?>, fileLauncher: ManagedActivityResultLauncher<String, Uri?>) {
    // When there is no pending export, nothing is launched.
    val pending = browserViewModel.examinePendingExport()
    if (pending != null) try {
        (if (pending.zip) zipLauncher else fileLauncher).launch(pending.title)
    } catch (_: Exception) {
        // An exception from launch, such as no app handling the create-document intent, is
        // reported to the view model as a picker failure.
        browserViewModel.onPickerFailed()
    }
}
