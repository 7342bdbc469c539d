package aura.obfuscated

import `in`.dragonbra.javasteam.types.ChunkData
import java.io.File

/**
 * equals and hashCode compare hash and fetchVerified by reference, not by contents.
 */
internal data class SteamInstallFile(
    val destination: File,
    val partial: File,
    val size: Long,
    val hash: ByteArray,
    val chunks: List<ChunkData>,
    val fetchVerified: suspend (ChunkData, ByteArray) -> Unit,
)
