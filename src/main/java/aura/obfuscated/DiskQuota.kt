/*
 * Accounts for bytes reserved by concurrent suspending blocks against the free space that a
 * caller-supplied function reports. It refuses a reservation that would cut into a fixed 256 MB
 * margin, and it releases the reservation once the block finishes.
 */
package aura.obfuscated

import java.io.File
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DiskQuota(val store: RateLimiter = RateLimiter()) {
    val accessMutex = Mutex(); private val reserveMutex = Mutex(); private var usedBytes = 0L

    // Reserves bytes for the duration of block, keeping 256 MB of the space reported by sizeOf free.
    suspend fun <T> reserveSpace(file: File, bytes: Long, sizeOf: (File) -> Long, block: suspend () -> T): T { require(bytes >= 0); var effectiveUsed = 0L
        reserveMutex.withLock {
            effectiveUsed = sizeOf(file) - 268_435_456L
            check(effectiveUsed > usedBytes && bytes < effectiveUsed - usedBytes) { "存储空间不足，请至少保留 256 MB 空闲空间" }
            usedBytes += bytes
        }
        // The release runs as NonCancellable, so cancelling the caller cannot leak the reserved
        // bytes.
        try { return block() } finally { withContext(NonCancellable) { reserveMutex.withLock { usedBytes -= bytes } } }
    }
}
