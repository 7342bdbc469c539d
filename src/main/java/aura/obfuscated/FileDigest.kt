package aura.obfuscated

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * SHA-1 of the file, the hash Steam manifests give for each file. Every read of [buffer] passes
 * [checkpoint] first, and [onProgress] gets the bytes read so far and the file length.
 */
suspend fun digestFile(
    file: File,
    buffer: ByteArray,
    checkpoint: suspend (Int) -> Unit,
    onProgress: suspend (Long, Long) -> Unit,
): ByteArray {
    val digest = MessageDigest.getInstance("SHA-1")
    val total = file.length()
    var done = 0L
    file.inputStream().use { input ->
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            checkpoint(read)
            digest.update(buffer, 0, read)
            done += read
            onProgress(done, total)
        }
    }
    return digest.digest()
}
