/*
 * Downloads install files batch by batch, reporting progress through one DownloadSession that is
 * built from the totals of all batches. In each batch, files over 4 MiB are handled one at a time
 * with four chunk threads. Runs of smaller files are shared among up to four coroutines.
 * processEntry skips a file whose destination already matches its size and hash. Otherwise it
 * reserves disk space, fills the partial file through ChunkDownloader, checks its hash and moves
 * it into place. Both hash checks run under the quota mutex, so the shared buffer serves one
 * digest at a time.
 */
package dev.aura.console.steam

import aura.obfuscated.DiskQuota
import aura.obfuscated.DownloadProgress
import aura.obfuscated.DownloadSession
import aura.obfuscated.SteamInstallFile
import aura.obfuscated.digest
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SteamDownloader(private val dispatcher: CoroutineDispatcher = Dispatchers.IO, private val spaceProvider: (File) -> Long = { file -> file.usableSpace }, private val diskQuota: DiskQuota = DiskQuota(), private val chunkWorker: ChunkCache.ChunkWorker? = null) {
    suspend fun download(file: File, batches: List<List<SteamInstallFile>>, onProgress: suspend (DownloadProgress) -> Unit): Unit = withContext(dispatcher) {
        // Destination and partial paths are checked before any I/O, so one conflict stops the
        // whole download early.
        batches.forEach { batch -> validatePaths(batch.map { it.destinationFile }); validatePaths(batch.map { it.partialFile }) }
        val totalBytes = batches.sumOf { batch -> batch.sumOf { it.sizeValue } }
        val totalFiles = batches.sumOf { it.size }
        val tracker = DownloadSession(totalBytes, totalFiles, onProgress)
        val mutex = diskQuota.accessMutex
        val buffer = ByteArray(256 * 1024)
        var done = 0
        batches.forEach { batch ->
            var index = 0
            while (index < batch.size) {
                ensureActive()
                if (batch[index].sizeValue > LARGE_FILE_THRESHOLD) {
                    processEntry(tracker, mutex, file, buffer, done, batch[index], 4)
                    done++
                    index++
                } else {
                    // end is the next large entry after index, or the end of the batch; for sizes
                    // 1 MiB, 2 MiB, 8 MiB the group is the first two.
                    val end = (index + 1 until batch.size).firstOrNull { batch[it].sizeValue > LARGE_FILE_THRESHOLD } ?: batch.size
                    val group = batch.subList(index, end)
                    // Each chunk is weighted as compressed length times three plus uncompressed
                    // length; an entry with no chunks counts as 1.
                    val maxWeight = group.maxOf { entry -> entry.chunksList.maxOfOrNull { it.compressedLength * 3L + it.uncompressedLength } ?: 1L }
                    // Caps workers so their combined weight stays near 32 MiB; a largest weight of
                    // 12 MiB gives 32/12 = 2 workers, never fewer than 1 nor more than 4 or the
                    // group size.
                    val workers = minOf(4, group.size, (32L * 1024 * 1024 / maxWeight.coerceAtLeast(1)).toInt().coerceAtLeast(1))
                    val next = AtomicInteger()
                    val firstIndex = done
                    // A lone small file gets four chunk threads; in a larger group the workers
                    // supply the parallelism, one thread each.
                    val threads = if (group.size == 1) 4 else 1
                    // Workers take indices from a shared counter, so each entry is processed once;
                    // tracker indices continue from done.
                    coroutineScope { repeat(workers) { launch { while (true) { ensureActive(); val localIndex = next.getAndIncrement(); val entry = group.getOrNull(localIndex) ?: break; processEntry(tracker, mutex, file, buffer, firstIndex + localIndex, entry, threads) } } } }
                    done += group.size
                    index = end
                }
            }
        }
        ensureActive()
        tracker.reportProgress()
    }

    private suspend fun processEntry(tracker: DownloadSession, mutex: Mutex, file: File, buffer: ByteArray, index: Int, entry: SteamInstallFile, threads: Int) {
        currentCoroutineContext().ensureActive()
        tracker.beginFile(index, "校验已下载文件")
        // The length check comes first, so hashing only runs on files of the right size.
        val cached = entry.destinationFile.isFile && entry.destinationFile.length() == entry.sizeValue && mutex.withLock { entry.destinationFile.digest(buffer, diskQuota.store::checkpoint) { processedBytes, totalBytes -> tracker.addFile(index, "校验已下载文件", processedBytes, totalBytes) }.contentEquals(entry.hashValue) }
        if (cached) { tracker.completeFile(index, entry.sizeValue); return }
        entry.partialFile.parentFile?.mkdirs()
        // Bytes already in the partial file shrink the reservation; a partial file longer than the
        // expected size reserves zero.
        val remainingBytes = (entry.sizeValue - entry.partialFile.length()).coerceAtLeast(0L)
        diskQuota.reserveSpace(file, remainingBytes, spaceProvider) {
            tracker.beginFile(index, if (entry.partialFile.length() > 0) "校验已下载内容" else "正在下载")
            ChunkDownloader(threads, dispatcher, chunkWorker).download(entry.partialFile, entry.sizeValue, entry.chunksList, { chunk, bytes -> tracker.beginFile(index, "正在下载"); entry.fetchVerifiedFn.invoke(chunk, bytes) }, { delta, always -> tracker.addProgress(delta, always) }) { tracker.beginFile(index, "正在写入磁盘") }
            tracker.beginFile(index, "等待文件校验")
            val ok = mutex.withLock { entry.partialFile.digest(buffer, diskQuota.store::checkpoint) { processedBytes, totalBytes -> tracker.addFile(index, "正在校验安装文件", processedBytes, totalBytes) }.contentEquals(entry.hashValue) }
            // A failed hash deletes the partial file before check throws, so the next attempt
            // starts from empty.
            check(ok) { entry.partialFile.delete(); "文件校验失败，请重试：${entry.destinationFile.name}" }
            tracker.beginFile(index, "正在完成安装")
            currentCoroutineContext().ensureActive()
            entry.destinationFile.parentFile?.mkdirs()
            // REPLACE_EXISTING overwrites a destination that failed the cached check.
            Files.move(entry.partialFile.toPath(), entry.destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            tracker.completeFile(index)
        }
    }

    private fun validatePaths(paths: List<File>) {
        // Canonical forms make different spellings of one path compare equal.
        val canonicalPaths = paths.map { it.canonicalFile }
        val pathSet = canonicalPaths.toSet()
        // Rejects duplicates and any path that is an ancestor of another in the list, such as a/b
        // alongside a/b/c.
        check(pathSet.size == paths.size && canonicalPaths.none { generateSequence(it.parentFile) { parent -> parent.parentFile }.any(pathSet::contains) }) { "Steam 内容清单包含冲突的文件路径" }
    }

    private companion object {
        const val LARGE_FILE_THRESHOLD: Long = 4L * 1024 * 1024
    }
}
