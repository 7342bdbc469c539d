/*
 * Holds one export's state as an immutable value; isBusy is true while picking or running, the
 * other getters just rename fields, and ExportResult is another name for SaveResult.
 */
package aura.obfuscated

data class WinlatorExportState(
    val picking: Boolean = false,
    val running: Boolean = false,
    val progress: FileExportProgress = FileExportProgress(),
    val notice: SaveResult? = null,
    val name: String = "",
) {
    val isBusy: Boolean get() = picking || running
    val isPicking: Boolean get() = picking
    val isRunning: Boolean get() = running
    val result: SaveResult? get() = notice
    val displayName: String get() = name
}

/** The page names the save outcome ExportResult. */
typealias ExportResult = SaveResult
