// Stand-in for JavaSteam's ZipUtil: a chunk stored as a zip archive with one entry, read with
// commons-compress.
package `in`.dragonbra.javasteam.util

import `in`.dragonbra.javasteam.util.stream.MemoryStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.CRC32
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

object ZipUtil {
    @JvmStatic
    fun decompress(stream: MemoryStream, output: ByteArray, verifyChecksum: Boolean): Int {
        ZipArchiveInputStream(stream).use { zip ->
            val entry = zip.nextEntry ?: throw IOException("Empty zip chunk")
            var count = 0
            while (count < output.size) {
                val read = zip.read(output, count, output.size - count)
                if (read < 0) break
                count += read
            }
            if (zip.read() != -1) throw IOException("Zip output buffer too small")
            if (verifyChecksum && entry.crc != -1L && CRC32().apply { update(output, 0, count) }.value != entry.crc) {
                throw IOException("Zip checksum mismatch")
            }
            return count
        }
    }

    @JvmStatic
    fun compress(input: ByteArray): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipArchiveOutputStream(bytes).use { zip ->
            zip.putArchiveEntry(ZipArchiveEntry("z"))
            zip.write(input)
            zip.closeArchiveEntry()
        }
        return bytes.toByteArray()
    }
}
