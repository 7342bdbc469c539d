/*
 * Estimates the seconds left in a download from the average byte rate over a sliding 20-second
 * window of samples. Each estimateRemaining call reads the clock and adds a sample. It then either
 * restarts the window, returns null while the data is too thin, or projects the remaining amount
 * at the windowed rate. Samples and counters carry over between calls, so one instance should see
 * a single sequence of progress reports.
 */
package aura.obfuscated

internal class SpeedEstimator(val clock: () -> Long) {

    private data class Sample(val time: Long, val bytes: Long)

    companion object {
        const val WINDOW_MS = 20_000L
        const val MIN_ELAPSED_MS = 3_000L

        /** 字节数停滞达到该时长后重置测速窗口。 */
        const val STEP_MS = 10_000L
    }

    private val samples = ArrayDeque<Sample>()
    private var lastTotal = 0L
    private var wasActive = false

    /** 下载字节数最近一次增长的时间。 */
    private var lastProgressTime = 0L

    /**
     * 根据时间窗口内的平均速度计算剩余秒数。
     *
     * @param progress 当前下载阶段的进度聚合结果。
     * @return 存在稳定速度样本时返回剩余秒数，否则返回 null。
     */
    fun estimateRemaining(progress: DownloadProgress): Long? {
        val now = clock()
        val sample = Sample(now, progress.downloadedBytes)

        val previous = samples.lastOrNull()

        // Active needs one specific stage text, a positive total, bytes in the range 0 to below
        // total, and non-negative downloadedBytes.
        val active = progress.stage == "\u6b63\u5728\u4e0b\u8f7d" &&
            progress.total > 0 &&
            progress.bytes in 0..<progress.total &&
            progress.downloadedBytes >= 0

        // 非下载中、总量变化、时间未前进、间隔超出窗口或字节数回退时，重新开始测速。
        if (!active ||
            !wasActive ||
            lastTotal != progress.total ||
            previous == null ||
            now <= previous.time ||
            now - previous.time > WINDOW_MS ||
            sample.bytes < previous.bytes
        ) {
            samples.clear()
            samples.addLast(sample)
            lastTotal = progress.total
            // Only an active call here lets the next call skip the reset, so the first active call
            // after any reset returns null.
            wasActive = active
            lastProgressTime = now
            return null
        }

        // 仅在字节数增长时刷新进度时间。
        if (sample.bytes > previous.bytes) lastProgressTime = now

        // 丢弃窗口之外的旧样本。
        samples.addLast(sample)
        while (samples.size > 1 && samples.first().time < now - WINDOW_MS) {
            samples.removeFirst()
        }

        // 停滞时间达到阈值时重置测速基准，不给出剩余时间。
        val stalled = now - lastProgressTime
        // For example, last growth at 5000 ms and now at 15000 ms gives 10000, which restarts the
        // window.
        if (stalled >= STEP_MS) {
            samples.clear()
            samples.addLast(sample)
            return null
        }

        val baseline = samples.first()
        val elapsedMs = now - baseline.time
        val advanced = sample.bytes - baseline.bytes
        // Needs at least 3 seconds between the oldest and newest sample, plus positive growth,
        // before estimating.
        if (elapsedMs < MIN_ELAPSED_MS || advanced <= 0) {
            return null
        }

        // 按窗口内平均速度估算剩余秒数并向上取整。
        val estimatedSeconds = kotlin.math.ceil(
            (progress.total - progress.bytes).toDouble() / advanced * elapsedMs / 1000.0,
        )
        // Rejects infinite results or results too large for a Long.
        if (!estimatedSeconds.isFinite() || !(estimatedSeconds < Long.MAX_VALUE.toDouble())) {
            return null
        }
        // For example, 2,000,000 bytes gained over 4000 ms with 6,000,000 left gives 6e6 / 2e6 ×
        // 4000 / 1000 = 12 seconds. Results below one second become 1.
        return estimatedSeconds.toLong().coerceAtLeast(1)
    }
}
