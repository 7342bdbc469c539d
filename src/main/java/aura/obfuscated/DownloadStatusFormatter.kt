/*
 * Turns a DownloadProgress into display text. formatEta gives a rounded remaining-time string, or
 * null when no ETA applies. formatDownloadStatus joins the stage, sizes, percent, speed and detail
 * into one string. Both take a string-resolving callback, so the caller supplies the resource
 * lookup.
 */
package aura.obfuscated

import dev.aura.console.R

internal object DownloadStatusFormatter {
    fun formatEta(
        progress: DownloadProgress,
        resolveString: (Int, Array<Any>) -> String,
    ): String? {
        // No ETA is shown while a stage is set, or once bytes have reached a positive total.
        if (progress.stage != "" || (progress.total > 0 && progress.bytes >= progress.total)) return null
        // A missing or non-positive remaining time, or a non-positive total, yields the
        // calculating text instead of a number.
        val remaining = progress.remainingSeconds?.takeIf { it > 0 && progress.total > 0 }
            ?: return resolveString(R.string.aura_download_eta_calculating, emptyArray())
        if (remaining < 60) {
            return resolveString(R.string.aura_download_eta_under_minute, emptyArray())
        }
        // Rounds seconds up to whole minutes: 125 s gives 2 + 1 = 3 minutes, 3600 s gives 60 (1
        // hour), and 3660 s gives 61 (1 hour 1 minute).
        val roundedMinutes = remaining / 60 + if (remaining % 60 == 0L) 0 else 1
        return when {
            roundedMinutes < 60 -> resolveString(R.string.aura_download_eta_minutes, arrayOf<Any>(roundedMinutes))
            roundedMinutes % 60 == 0L -> resolveString(R.string.aura_download_eta_hours, arrayOf<Any>(roundedMinutes / 60))
            else -> resolveString(
                R.string.aura_download_eta_hours_minutes,
                arrayOf<Any>(roundedMinutes / 60, roundedMinutes % 60),
            )
        }
    }

    fun formatDownloadStatus(
        progress: DownloadProgress,
        resolveString: (String) -> String,
    ): String = buildList {
        add(resolveString(progress.stage))
        val total = if (progress.isFinished) {
            TransferFormat.formatSize(progress.total)
        } else {
            resolveString("")
        }
        // The byte count always appears, formatted as "bytes / total".
        add("${TransferFormat.formatSize(progress.bytes)} / $total")
        if (progress.isFinished) add(progress.formatPercent())
        progress.bytesPerSecond?.let { add(TransferFormat.formatSpeed(it)) }
        progress.detail?.let { add(resolveString(it)) }
    }.joinToString("")
}
