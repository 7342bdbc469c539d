// Stand-in for JavaSteam's ChunkData: one chunk of a depot file as a manifest lists it.
package `in`.dragonbra.javasteam.types

class ChunkData(
    /** SHA-1 of the uncompressed chunk; its hex form names the chunk on the CDN. */
    val chunkID: ByteArray?,
    /** Adler-32 of the uncompressed chunk with both sums starting at zero. */
    val checksum: Int,
    val offset: Long,
    /** Length of the chunk as served: encrypted and compressed. */
    val compressedLength: Int,
    val uncompressedLength: Int,
)
