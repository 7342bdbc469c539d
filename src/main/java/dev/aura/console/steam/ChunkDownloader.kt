/*
 * Downloads a file's chunks into an output file of the declared size, in parallel, and reuses
 * bytes already on disk when their adler32 checksum matches. Chunks are sorted by offset and
 * checked to be in bounds and non-overlapping. A limited number of coroutine workers then claim
 * chunk indices from a shared atomic counter. Seeks, reads and writes on the file are serialized
 * by one mutex and progress callbacks by another. After every worker finishes, onAllocated runs
 * and the file descriptor is synced.
 */
package dev.aura.console.steam

import aura.obfuscated.adler32
import `in`.dragonbra.javasteam.types.ChunkData
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChunkDownloader(
    private val threadCount: Int = 4,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val chunkHandler: ChunkCache.ChunkWorker? = null
) {

    init {
        // Any threadCount outside 1..4 throws IllegalArgumentException at construction.
        require(threadCount in 1..4)
    }

    suspend fun download(
        outputFile: File,
        declaredSize: Long,
        chunks: List<ChunkData>,
        downloadChunk: suspend (ChunkData, ByteArray) -> Unit,
        onProgress: suspend (bytes: Int, validated: Boolean) -> Unit,
        onAllocated: suspend () -> Unit = {}
    ) = withContext(dispatcher) {
        val sortedChunks = chunks.sortedBy { it.offset }

        require(declaredSize >= 0L)
        var expectedOffset = 0L
        for (chunk in sortedChunks) {
            require(chunk.uncompressedLength in 1..16777216)
            require(chunk.compressedLength in 1..16777216)
            // Because the chunks are sorted, this allows gaps but no overlaps. Each chunk must
            // also end within declaredSize: with a size of 100, a chunk at offset 90 of length 20
            // fails because 90 > 80.
            require(chunk.offset >= expectedOffset && chunk.offset <= declaredSize - chunk.uncompressedLength)
            expectedOffset = chunk.offset + chunk.uncompressedLength
        }

        // Limit the worker count so the buffered chunk data of all workers stays within the heap budget.
        val chunkWeight = sortedChunks.maxOfOrNull {
            // For example, 1 MiB compressed and 4 MiB uncompressed weighs 7 MiB, so the 32 MiB
            // budget allows 4 workers.
            it.compressedLength.toLong() * 3 + it.uncompressedLength
        } ?: 1L
        val maxWorkersByHeap = (TARGET_WORKER_HEAP_BUDGET / chunkWeight).toInt().coerceAtLeast(1)
        // There are never more workers than chunks, so an empty chunk list launches none.
        val actualWorkers = min(threadCount, sortedChunks.size).coerceAtMost(maxWorkersByHeap)

        RandomAccessFile(outputFile, "rw").use { raf ->
            val existingFileSize = raf.length()
            // The old length is read before resizing, so only bytes that existed before this call
            // are checked for reuse.
            raf.setLength(declaredSize)

            val nextChunkIndex = AtomicInteger(0)
            val readMutex = Mutex()
            val writeMutex = Mutex()

            coroutineScope {
                repeat(actualWorkers) {
                    launch {
                        suspend fun process(chunk: ChunkData, decompressedBytes: ByteArray) {
                            var wasCacheHit = false
                            var needsDownload = true

                            // Only a chunk lying fully inside the old file length is read back. If
                            // its checksum matches, the download is skipped and the chunk counts
                            // as a cache hit.
                            if (chunk.offset + decompressedBytes.size <= existingFileSize) {
                                readMutex.withLock {
                                    raf.seek(chunk.offset)
                                    raf.readFully(decompressedBytes)
                                }

                                if (adler32(decompressedBytes) == chunk.checksum) {
                                    needsDownload = false
                                    wasCacheHit = true
                                }
                            }

                            if (needsDownload) {
                                downloadChunk(chunk, decompressedBytes)

                                // Writes take the same mutex as reads because they share one file
                                // pointer. Otherwise another worker could seek between this seek
                                // and this write.
                                readMutex.withLock {
                                    ensureActive()
                                    raf.seek(chunk.offset)
                                    raf.write(decompressedBytes)
                                }
                            }
                            // onProgress never runs concurrently. Its flag is true only when the
                            // existing bytes passed the checksum.
                            writeMutex.withLock {
                                ensureActive()
                                onProgress(decompressedBytes.size, wasCacheHit)
                            }
                        }

                        // The buffer is reused while chunks share an uncompressed length, so its
                        // contents are overwritten by the worker's next chunk.
                        var reusableByteArray: ByteArray? = null

                        while (true) {
                            ensureActive()
                            // Each index goes to exactly one worker, and an index past the end
                            // stops that worker.
                            val chunkIndex = nextChunkIndex.getAndIncrement()
                            val chunk = sortedChunks.getOrNull(chunkIndex) ?: break

                            if (chunkHandler != null) {
                                chunkHandler.downloadChunk(chunk) { decompressedBytes -> process(chunk, decompressedBytes) }
                            } else {
                                val size = chunk.uncompressedLength
                                if (reusableByteArray == null || reusableByteArray!!.size != size) {
                                    reusableByteArray = ByteArray(size)
                                }
                                process(chunk, reusableByteArray!!)
                            }
                        }
                    }
                }
            }

            // coroutineScope has already waited for all workers and rethrown any failure, so this
            // point is reached only after every chunk was processed.
            ensureActive()
            onAllocated()
            ensureActive()
            raf.fd.sync()
        }
    }

    companion object {
        private const val TARGET_WORKER_HEAP_BUDGET = 32L * 1024 * 1024
    }
}
