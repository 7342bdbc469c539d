// Stand-in for JavaSteam's VZstdUtil: Valve's zstd chunk container, "VSZa" + CRC32 + zstd frame +
// footer (CRC32, uncompressed size, "zsv"), little-endian. zstd-jni does the real work.
package `in`.dragonbra.javasteam.util

import com.github.luben.zstd.Zstd
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

object VZstdUtil {
    private const val HEADER = 8
    private const val FOOTER = 11

    @JvmStatic
    fun decompress(input: ByteArray, output: ByteArray, verifyChecksum: Boolean): Int {
        if (input.size < HEADER + FOOTER || String(input, 0, 4, Charsets.ISO_8859_1) != "VSZa" ||
            String(input, input.size - 3, 3, Charsets.ISO_8859_1) != "zsv"
        ) throw IOException("Not a VZstd container")
        val footer = ByteBuffer.wrap(input, input.size - FOOTER, 8).order(ByteOrder.LITTLE_ENDIAN)
        val crc = footer.int
        val size = footer.int
        if (size > output.size) throw IOException("VZstd output buffer too small")
        val count = Zstd.decompressByteArray(output, 0, output.size, input, HEADER, input.size - HEADER - FOOTER)
        if (Zstd.isError(count)) throw IOException(Zstd.getErrorName(count))
        if (count.toInt() != size) throw IOException("VZstd size mismatch")
        if (verifyChecksum && CRC32().apply { update(output, 0, size) }.value.toInt() != crc) throw IOException("VZstd checksum mismatch")
        return size
    }

    @JvmStatic
    fun compress(input: ByteArray): ByteArray {
        val crc = CRC32().apply { update(input) }.value.toInt()
        val frame = Zstd.compress(input)
        return ByteBuffer.allocate(HEADER + frame.size + FOOTER).order(ByteOrder.LITTLE_ENDIAN)
            .put("VSZa".toByteArray()).putInt(crc).put(frame).putInt(crc).putInt(input.size).put("zsv".toByteArray())
            .array()
    }
}
