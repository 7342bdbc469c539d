/*
 * Immutable export counters, also exposed through longer alias getters.
 */
package aura.obfuscated

data class FileExportProgress(
    val bytes: Long = 0,
    val files: Int = 0,
    val skipped: Int = 0
) {
    val bytesCopied: Long get() = bytes
    val filesCopied: Int get() = files
    val skippedFiles: Int get() = skipped
}
