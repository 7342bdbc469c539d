/*
 * Computes the SHA-1 digest of a file by reading it into a reusable buffer, checking coroutine
 * cancellation before each read. onChunk receives each chunk's size, and onProgress is called at
 * the start, after each further 4 MiB, and at the end.
 */
package aura.obfuscated

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

public suspend fun File.digest(
    buffer: ByteArray = ByteArray(256 * 1024),
    onChunk: suspend (bytesRead: Int) -> Unit = {},
    onProgress: suspend (bytesRead: Long, totalBytes: Long) -> Unit,
): ByteArray {
    // An empty buffer would make every read return zero, so the loop would never end.
    require(buffer.isNotEmpty())
    val md = MessageDigest.getInstance("SHA-1")
    val total = length()
    var read = 0L
    var lastReport = 0L
    coroutineContext.ensureActive()
    onProgress(0L, total)
    FileInputStream(this).use { fis ->
        while (true) {
            coroutineContext.ensureActive()
            val n = fis.read(buffer)
            if (n < 0) break
            md.update(buffer, 0, n)
            onChunk(n)
            read += n
            // Progress is reported at most once per 4 MiB read.
            if (read - lastReport >= 4 * 1024 * 1024) {
                onProgress(read, total)
                lastReport = read
            }
        }
    }
    coroutineContext.ensureActive()
    // Closes out the report, so a 10 MiB file reports at 4, 8 and 10 MiB. An empty file still gets
    // a second call with zero bytes.
    if (read != lastReport || total == 0L) onProgress(read, total)
    return md.digest()
}
