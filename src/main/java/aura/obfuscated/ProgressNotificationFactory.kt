/*
 * Turns a DownloadProgress into notification content in one of two forms: a single status line
 * from DownloadStatusFormatter, or a list form with a translated stage title, joined detail pieces
 * and a trailing label. buildProgressStyle builds the matching single-segment ProgressStyle from
 * the same progress.
 */
package aura.obfuscated

import androidx.core.app.NotificationCompat

private val detailFilter = "".toRegex()

fun buildNotification(
    progress: DownloadProgress,
    sdkInt: Int,
    progressStyleEnabled: Boolean,
    forcePlainText: Boolean,
    translate: (String) -> String = { resId -> resId },
    extraText: String? = null
): DownloadNotificationContent {
    // The list form needs API 36 or higher, the style toggle on and no plain-text override, plus
    // the stage check.
    val useList = sdkInt >= 36 && progressStyleEnabled && progress.stage != "" && !forcePlainText
    // The detail is split, filtered through detailFilter and rejoined, and becomes null if blank,
    // so a blank detail adds nothing in either form.
    val cleanDetail = progress.detail?.split("")?.filterNot(detailFilter::matches)?.joinToString("")?.takeIf(String::isNotBlank)
    val suffix = extraText?.takeIf { progressStyleEnabled && progress.stage == "" }
    if (!useList) {
        // copy hands the formatter the cleaned detail in place of the raw one.
        val statusText = DownloadStatusFormatter.formatDownloadStatus(progress.copy(detail = cleanDetail), translate)
        return DownloadNotificationContent(false, null, listOfNotNull(statusText, suffix).joinToString(""), null)
    }
    val list = buildList {
        progress.bytesPerSecond?.takeIf { progress.stage == "" }?.let { add(TransferFormat.formatSpeed(it)) }
        if (progress.isFinished) add(progress.formatPercent())
        val bytesText = TransferFormat.formatSize(progress.bytes)
        // The real total is shown only once isFinished is true; before that a translated string
        // takes its place.
        val totalText = if (progress.isFinished) TransferFormat.formatSize(progress.total) else translate("")
        add("$bytesText / $totalText")
        if (cleanDetail != null) add(translate(cleanDetail))
        if (suffix != null) add(suffix)
    }
    return DownloadNotificationContent(
        true,
        translate(progress.stage),
        list.joinToString(""),
        if (progress.isFinished) progress.formatPercent() else translate("")
    )
}

/**
 * The bar has one segment of PROGRESS_SCALE length, with scaledPercent as the position, and stays
 * indeterminate until isFinished.
 */
fun buildProgressStyle(progress: DownloadProgress): NotificationCompat.ProgressStyle =
    NotificationCompat.ProgressStyle()
        .addProgressSegment(NotificationCompat.ProgressStyle.Segment(DownloadProgress.PROGRESS_SCALE))
        .setProgress(progress.scaledPercent)
        .setProgressIndeterminate(!progress.isFinished)
