/*
 * A snapshot of an import or scan: flags, progress as copied of total, imported and skipped
 * counts, an error message and a pending password request.
 */
package aura.obfuscated

data class LocalImportState(
    val busy: Boolean = false,
    val scanning: Boolean = false,
    val name: String = "",
    val copied: Long = 0,
    val total: Long = 0,
    val imported: Int = 0,
    val skipped: Int = 0,
    val error: String? = null,
    val extracting: Boolean = false,
    val passwordRequest: ArchivePasswordRequest? = null
) {
    val isBusy: Boolean get() = busy
    val isScanning: Boolean get() = scanning
    val isExtracting: Boolean get() = extracting

    /**
     * Returns passwordRequest unchanged, so null means no password is pending.
     */
    fun requiredPassword(): ArchivePasswordRequest? = passwordRequest
}

/** The library's scan state is the local import state. */
typealias LibraryScanState = LocalImportState
