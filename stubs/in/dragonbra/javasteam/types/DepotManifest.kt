// Stand-in for JavaSteam's DepotManifest: the file list of one depot version. The stand-in's CDN
// serves it in its own binary form (see serialize), zipped; file names are encrypted with the
// depot key like chunks are (ECB-encrypted IV, then AES-CBC), then Base64.
package `in`.dragonbra.javasteam.types

import `in`.dragonbra.javasteam.enums.EDepotFileFlag
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.EnumSet

class DepotManifest(
    val depotID: Int,
    val manifestGID: Long,
    val files: List<FileData>,
    filenamesEncrypted: Boolean,
) {
    var filenamesEncrypted: Boolean = filenamesEncrypted
        private set

    class FileData(
        var fileName: String,
        val flags: EnumSet<EDepotFileFlag>,
        val totalSize: Long,
        val fileHash: ByteArray,
        val linkTarget: String?,
        val chunks: List<ChunkData>,
    )

    /** Decrypts the file names with the depot key; false when the key does not fit. */
    fun decryptFilenames(depotKey: ByteArray): Boolean {
        if (!filenamesEncrypted) return true
        val names = try {
            files.map { String(ChunkCrypto.decrypt(Base64.getDecoder().decode(it.fileName), depotKey), Charsets.UTF_8) }
        } catch (e: Exception) {
            return false
        }
        files.forEachIndexed { i, file -> file.fileName = names[i] }
        filenamesEncrypted = false
        return true
    }

    fun serialize(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(depotID)
            out.writeLong(manifestGID)
            out.writeBoolean(filenamesEncrypted)
            out.writeInt(files.size)
            for (file in files) {
                out.writeUTF(file.fileName)
                out.writeInt(file.flags.fold(0) { acc, flag -> acc or flag.code() })
                out.writeLong(file.totalSize)
                out.writeInt(file.fileHash.size)
                out.write(file.fileHash)
                out.writeUTF(file.linkTarget.orEmpty())
                out.writeInt(file.chunks.size)
                for (chunk in file.chunks) {
                    val id = requireNotNull(chunk.chunkID)
                    out.writeInt(id.size)
                    out.write(id)
                    out.writeInt(chunk.checksum)
                    out.writeLong(chunk.offset)
                    out.writeInt(chunk.compressedLength)
                    out.writeInt(chunk.uncompressedLength)
                }
            }
        }
        return bytes.toByteArray()
    }

    companion object {
        private const val MAGIC = 0x71F617D0

        /**
         * Reads only the layout that serialize writes and fails on anything else. JavaSteam's
         * deserialize parses manifests in Steam's own format.
         */
        @JvmStatic
        fun deserialize(data: ByteArray): DepotManifest = DataInputStream(ByteArrayInputStream(data)).use { input ->
            require(input.readInt() == MAGIC) { "Not a depot manifest" }
            val depotId = input.readInt()
            val gid = input.readLong()
            val encrypted = input.readBoolean()
            val files = List(input.readInt()) {
                val name = input.readUTF()
                val flagBits = input.readInt()
                val flags = EnumSet.noneOf(EDepotFileFlag::class.java)
                EDepotFileFlag.values().filterTo(flags) { flagBits and it.code() != 0 }
                val size = input.readLong()
                val hash = ByteArray(input.readInt()).also(input::readFully)
                val link = input.readUTF().ifEmpty { null }
                val chunks = List(input.readInt()) {
                    ChunkData(
                        chunkID = ByteArray(input.readInt()).also(input::readFully),
                        checksum = input.readInt(),
                        offset = input.readLong(),
                        compressedLength = input.readInt(),
                        uncompressedLength = input.readInt(),
                    )
                }
                FileData(name, flags, size, hash, link, chunks)
            }
            DepotManifest(depotId, gid, files, encrypted)
        }
    }
}

/** The depot cipher: an AES-ECB-encrypted random IV, then the data in AES-CBC with PKCS#5 padding. */
internal object ChunkCrypto {
    fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
        val secret = javax.crypto.spec.SecretKeySpec(key, "AES")
        val iv = ByteArray(16).also(java.security.SecureRandom()::nextBytes)
        val ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding").apply { init(javax.crypto.Cipher.ENCRYPT_MODE, secret) }
        val cbc = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(javax.crypto.Cipher.ENCRYPT_MODE, secret, javax.crypto.spec.IvParameterSpec(iv))
        }
        return ecb.doFinal(iv) + cbc.doFinal(data)
    }

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        val secret = javax.crypto.spec.SecretKeySpec(key, "AES")
        val ecb = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding").apply { init(javax.crypto.Cipher.DECRYPT_MODE, secret) }
        val iv = ecb.doFinal(data, 0, 16)
        return javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(javax.crypto.Cipher.DECRYPT_MODE, secret, javax.crypto.spec.IvParameterSpec(iv))
            doFinal(data, 16, data.size - 16)
        }
    }
}
