package aura.obfuscated

import `in`.dragonbra.javasteam.types.ChunkData
import java.io.File

/**
 * equals and hashCode compare hashValue and fetchVerifiedFn by reference, not by contents.
 */
internal data class SteamInstallFile(
    val destinationFile: File,
    val partialFile: File,
    val sizeValue: Long,
    val hashValue: ByteArray,
    val chunksList: List<ChunkData>,
    val fetchVerifiedFn: suspend (ChunkData, ByteArray) -> Unit,
)
