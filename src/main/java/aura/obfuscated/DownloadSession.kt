/*
 * Tracks the progress of a multi-file download and reports a combined snapshot through the
 * reporter callback after every change. Each public method takes the mutex, updates the shared
 * counters or the active-file map, and calls publishProgress while still holding the lock, so
 * reports are serialized and always see a consistent state. The stage label and the per-file
 * verification percentage are derived from the active files each time a report is made.
 */
package aura.obfuscated

import java.util.Locale
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * 汇总各个文件任务的进度：所有更新都在互斥锁内写入，然后统一上报当前状态。
 */
internal class DownloadSession(
    private val taskId: Long,
    private val fileCount: Int,
    private val reporter: suspend (DownloadProgress) -> Unit
) {
    private val lock = Mutex()
    /**
     * Insertion-ordered, so "first" below means the earliest-added index; re-putting an existing
     * index keeps its original position.
     */
    private val activeFiles = linkedMapOf<Int, Active>()
    private var bytesDone = 0L
    private var bytesVerified = 0L
    private var filesDone = 0

    suspend fun beginFile(index: Int, name: String) {
        lock.withLock {
            activeFiles[index] = Active(name)
            publishProgress()
        }
    }

    suspend fun addFile(index: Int, name: String, checked: Long, size: Long) {
        lock.withLock {
            activeFiles[index] = Active(name, checked, size)
            publishProgress()
        }
    }

    suspend fun addProgress(delta: Int, verified: Boolean) {
        lock.withLock {
            bytesDone += delta
            if (!verified) bytesVerified += delta
            publishProgress()
        }
    }

    /**
     * Removing the index drops the file from stage selection; filesDone reaching fileCount
     * switches the idle stage to finishing.
     */
    suspend fun completeFile(index: Int, bytes: Long = 0L) {
        lock.withLock {
            bytesDone += bytes
            filesDone++
            activeFiles.remove(index)
            publishProgress()
        }
    }

    suspend fun reportProgress() {
        lock.withLock { publishProgress() }
    }

    private suspend fun publishProgress() {
        // Throws if the caller is cancelled, but the counters were already updated before this
        // point.
        coroutineContext.ensureActive()
        val file = activeFiles.values.firstOrNull { it.size != null }
        val stage = selectedStage()
        val remainingFiles = fileCount - filesDone
        val detail = buildString {
            append("剩余 $remainingFiles 个文件")
            if (file != null && stage == file.stage) {
                // For example, checked 512 of size 2048 gives 25.0%, and a zero size counts as
                // 100%.
                val ratio = if (file.size == 0L) 1.0 else file.checked.toDouble() / requireNotNull(file.size).toDouble()
                append(" · 当前文件校验 ${"%.1f%%".format(Locale.ROOT, ratio * 100.0)}")
            }
        }
        reporter(
            DownloadProgress(
                total = taskId,
                stage = stage,
                detail = detail,
                bytes = bytesDone,
                downloadedBytes = bytesVerified
            )
        )
    }

    /**
     * Priority order: downloading, then the stage of the first sized file, then writing to disk,
     * then the first active file; with no active files, the stage is chosen by whether all files
     * are done.
     */
    private fun selectedStage(): String = when {
        activeFiles.values.any { it.stage == "正在下载" } -> "正在下载"
        activeFiles.values.any { it.size != null } -> activeFiles.values.first { it.size != null }.stage
        activeFiles.values.any { it.stage == "正在写入磁盘" } -> "正在写入磁盘"
        activeFiles.isNotEmpty() -> activeFiles.values.first().stage
        filesDone == fileCount -> "正在完成安装"
        else -> "准备下载"
    }

    private data class Active(
        val stage: String,
        val checked: Long = 0L,
        val size: Long? = null
    )
}
