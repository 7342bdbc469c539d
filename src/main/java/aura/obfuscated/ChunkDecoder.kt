/*
 * Decrypts and decompresses one content chunk, then checks the result against the chunk's recorded
 * length and checksum. decodeChunk decrypts the input with AES and picks a decompressor from the
 * leading magic bytes. The decompressor writes into the caller's output array, and the returned
 * count and the adler32 of that output must both match the chunk's fields.
 */
@file:JvmName("ChunkDecoder")

package aura.obfuscated

import `in`.dragonbra.javasteam.types.ChunkData
import `in`.dragonbra.javasteam.util.VZipUtil
import `in`.dragonbra.javasteam.util.VZstdUtil
import `in`.dragonbra.javasteam.util.ZipUtil
import `in`.dragonbra.javasteam.util.stream.MemoryStream
import java.util.zip.Adler32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Returns Adler-32 with both running sums seeded at zero instead of the usual a=1, by adjusting
 * the library value afterwards. For the single byte 1, the library gives a=2 and b=2, and
 * subtracting 1 from a and the length 1 from b gives 0x00010001. Empty data gives 0.
 */
fun adler32(data: ByteArray): Int {
    val adler = Adler32()
    adler.update(data)
    val value = adler.value
    val a = (value and 0xffff) - 1L
    val b = (value ushr 16) - (data.size.toLong() % 65521L)
    // Adding 65521 before the modulo keeps each sum non-negative when the subtraction went below
    // zero.
    return (((b + 65521L) % 65521L shl 16) or ((a + 65521L) % 65521L)).toInt()
}

fun decodeChunk(
    chunk: ChunkData,
    input: ByteArray,
    output: ByteArray,
    decryptionKey: ByteArray,
): Int {
    require(decryptionKey.size == 32)
    require(output.size == chunk.uncompressedLength)
    require(output.size in 1..0x1000000)
    require(input.size == chunk.compressedLength)
    // The input is one 16-byte IV block plus at least one CBC block, so it must be block-aligned
    // and at least 32 bytes.
    require(input.size in 32..0x1000000 && input.size % 16 == 0)

    val secret = SecretKeySpec(decryptionKey, "AES")
    val eCipher = Cipher.getInstance("AES/ECB/NoPadding").apply {
        init(Cipher.DECRYPT_MODE, secret)
    }
    // The first 16 bytes hold the IV in encrypted form, and decrypting them under ECB with the
    // same key yields the CBC IV.
    val iv = eCipher.doFinal(input, 0, 16)
    val decrypted = try {
    Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.DECRYPT_MODE, secret, IvParameterSpec(iv))
        doFinal(input, 16, input.size - 16)
    }
    } finally {
        // The IV here, and the decrypted buffer below, are zero-filled in finally blocks, so they
        // are cleared even when decryption or decompression throws.
        iv.fill(0)
    }

    try {
        if (decrypted.size < 4) {
            throw DetailedException("CHUNK_HEADER")
        }

        val count = when {
            decrypted[0] == 'V'.code.toByte() &&
                decrypted[1] == 'S'.code.toByte() &&
                decrypted[2] == 'Z'.code.toByte() &&
                decrypted[3] == 'a'.code.toByte() -> {
                VZstdUtil.decompress(decrypted, output, false)
            }

            decrypted[0] == 'V'.code.toByte() &&
                decrypted[1] == 'Z'.code.toByte() &&
                decrypted[2] == 'a'.code.toByte() -> {
                MemoryStream(decrypted).use { VZipUtil.decompress(it, output, false) }
            }

            decrypted[0] == 'P'.code.toByte() &&
                decrypted[1] == 'K'.code.toByte() &&
                decrypted[2] == 0x03.toByte() &&
                decrypted[3] == 0x04.toByte() -> {
                MemoryStream(decrypted).use { ZipUtil.decompress(it, output, false) }
            }

            else -> throw DetailedException("CHUNK_FORMAT")
        }

        // A short decompression leaves the output partly unwritten, so the count check runs before
        // the checksum.
        if (count != chunk.uncompressedLength) {
            throw DetailedException("CHUNK_LENGTH")
        }
        if (adler32(output) != chunk.checksum) {
            throw DetailedException("CHUNK_CHECKSUM")
        }
        return count
    } finally {
        decrypted.fill(0)
    }
}
