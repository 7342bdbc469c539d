/*
 * Passes download byte counts on to emit, dropping exact repeats and rate-limiting updates whose
 * total is unchanged; last and lastEmitMillis carry state across update calls, starting from the
 * initial pair and the clock reading at construction.
 */
package aura.obfuscated

class ThrottledProgressReporter(
    initial: Pair<Long, Long>,
    private val clock: () -> Long,
    private val emit: (Long, Long) -> Unit,
) {
    private var last: Pair<Long, Long> = initial
    private var lastEmitMillis: Long = clock()

    fun update(progress: DownloadProgress, isFinalUpdate: Boolean = false) {
        val value = progress.bytes to progress.total
        // An identical bytes/total pair never emits, even on a final update.
        if (value == last) return
        val now = clock()
        val totalKnownChanged = value.second != last.second
        // Unchanged totals are emitted at most every 5 seconds unless final or installed.
        if (!isFinalUpdate && !totalKnownChanged && progress.stage != "安装完成" &&
            now - lastEmitMillis < 5000L
        ) {
            return
        }
        emit(value.first, value.second)
        last = value
        lastEmitMillis = now
    }
}
