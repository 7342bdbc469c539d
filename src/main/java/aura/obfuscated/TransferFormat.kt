/*
 * Merges download progress updates and formats sizes and speeds in binary units, using Locale.ROOT
 * so the decimal point is always a dot.
 */
package aura.obfuscated

import java.util.Locale

object TransferFormat {
    /**
     * An installed state is kept as is, and an unfinished one takes the new bytes and total. A
     * finished one with an unchanged total keeps the larger byte count, clamped to 0..total.
     */
    fun mergeState(current: DownloadProgress, next: DownloadProgress): DownloadProgress {
        if (current.stage == "安装完成") return current
        if (!current.isFinished) {
            return current.copy(bytes = next.bytes, total = next.total)
        }
        if (current.total == next.total) {
            return current.copy(bytes = maxOf(current.bytes, next.bytes).coerceIn(0L, current.total))
        }
        return current
    }

    fun formatSpeed(bytesPerSecond: Long): String = when {
        bytesPerSecond >= 1L shl 20 ->
            "%.1f MB/s".format(Locale.ROOT, bytesPerSecond / (1024.0 * 1024.0))
        bytesPerSecond >= 1024L ->
            "%.1f KB/s".format(Locale.ROOT, bytesPerSecond / 1024.0)
        bytesPerSecond > 0L -> "$bytesPerSecond B/s"
        else -> "0 KB/s"
    }

    fun formatSize(bytes: Long): String = when {
        bytes >= 1L shl 30 ->
            "%.1f GB".format(Locale.ROOT, bytes / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1L shl 20 ->
            "%.1f MB".format(Locale.ROOT, bytes / (1024.0 * 1024.0))
        else -> "${bytes.coerceAtLeast(0L) / 1024L} KB"
    }
}
