// Stand-in for JavaSteam's VZipUtil: Valve's LZMA chunk container, "VZa" + 4-byte stamp + 5 bytes
// of LZMA properties + raw LZMA data + footer (CRC32, uncompressed size, "zv"), little-endian.
// The xz package (the LZMA codec under commons-compress) does the real work.
package `in`.dragonbra.javasteam.util

import `in`.dragonbra.javasteam.util.stream.MemoryStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.LZMAInputStream
import org.tukaani.xz.LZMAOutputStream

object VZipUtil {
    private const val HEADER = 12
    private const val FOOTER = 10

    @JvmStatic
    fun decompress(stream: MemoryStream, output: ByteArray, verifyChecksum: Boolean): Int {
        val input = stream.readAllBytes()
        if (input.size < HEADER + FOOTER || String(input, 0, 3, Charsets.ISO_8859_1) != "VZa" ||
            String(input, input.size - 2, 2, Charsets.ISO_8859_1) != "zv"
        ) throw IOException("Not a VZip container")
        val props = input[7]
        val dictSize = ByteBuffer.wrap(input, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val footer = ByteBuffer.wrap(input, input.size - FOOTER, 8).order(ByteOrder.LITTLE_ENDIAN)
        val crc = footer.int
        val size = footer.int
        if (size > output.size) throw IOException("VZip output buffer too small")
        val lzma = LZMAInputStream(input.inputStream(HEADER, input.size - HEADER - FOOTER), size.toLong(), props, dictSize)
        DataInputStream(lzma).readFully(output, 0, size)
        if (verifyChecksum && CRC32().apply { update(output, 0, size) }.value.toInt() != crc) throw IOException("VZip checksum mismatch")
        return size
    }

    @JvmStatic
    fun compress(input: ByteArray): ByteArray {
        val options = LZMA2Options()
        val data = ByteArrayOutputStream()
        LZMAOutputStream(data, options, false).use { it.write(input) }
        val crc = CRC32().apply { update(input) }.value.toInt()
        val props = ((options.pb * 5 + options.lp) * 9 + options.lc).toByte()
        return ByteBuffer.allocate(HEADER + data.size() + FOOTER).order(ByteOrder.LITTLE_ENDIAN)
            .put("VZa".toByteArray()).putInt(crc).put(props).putInt(options.dictSize).put(data.toByteArray())
            .putInt(crc).putInt(input.size).put("zv".toByteArray())
            .array()
    }
}
