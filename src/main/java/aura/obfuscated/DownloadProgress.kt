package aura.obfuscated

import java.util.Locale

data class DownloadProgress(
    val bytes: Long = 0L,
    val total: Long = 0L,
    val stage: String = "排队中",
    val bytesPerSecond: Long? = null,
    val detail: String? = null,
    val downloadedBytes: Long = 0L,
    val remainingSeconds: Long? = null,
) {
    /**
     * True once a total is known or the install-complete stage is reached; otherwise size and
     * percent show a placeholder.
     */
    val isFinished: Boolean get() = total > 0 || stage == "安装完成"

    fun getFraction(): Double {
        if (stage == "安装完成") return 1.0
        return if (total > 0) (bytes.toDouble() / total).coerceIn(0.0, 1.0) else 0.0
    }

    fun getFractionFloat(): Float = getFraction().toFloat()

    /**
     * Ten-thousandths of the whole: 1 of 3 bytes gives 3333.
     */
    fun getScaledPercent(): Int = (getFraction() * PROGRESS_SCALE).toInt()

    fun formatPercent(): String {
        if (!isFinished) return "计算中"
        if (getFraction() == 0.0) return "0%"
        if (getFraction() == 1.0) return "100%"
        if (getFraction() < 0.001) return "<0.1%"

        // Capped so an unfinished download never rounds up; 0.9996 would otherwise print as
        // 100.0%.
        val percent = (getFraction() * 100.0).coerceAtMost(99.9)
        return String.format(Locale.ROOT, "%.1f%%", percent)
    }

    fun summarize(): String = buildString {
        append(stage)
        append(" · ${TransferFormat.formatSize(bytes)} / ${if (isFinished) TransferFormat.formatSize(total) else "计算中"}")
        if (isFinished) {
            append(" · ${formatPercent()}")
        }
        bytesPerSecond?.let { append(" · ${TransferFormat.formatSpeed(it)}") }
        detail?.let { append(" · $it") }
    }

    companion object {
        const val PROGRESS_SCALE = 10_000
    }
}
