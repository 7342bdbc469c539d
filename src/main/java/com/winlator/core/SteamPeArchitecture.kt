package com.winlator.core

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** Reads the machine type of a Windows executable, e.g. steam.exe. */
object SteamPeArchitecture {
    /** "X86", "X64" or "ARM64"; null for other machines, non-PE files and read errors. */
    fun read(path: Path): String? {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return null
        return runCatching { RandomAccessFile(path.toFile(), "r").use { machine(it) } }.getOrNull()
    }

    private fun machine(file: RandomAccessFile): String? {
        fun bytes(offset: Long, size: Int): ByteBuffer {
            val bytes = ByteArray(size)
            file.seek(offset)
            file.readFully(bytes)
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        }
        val dos = bytes(0L, 64)
        // "MZ", then the PE header offset at byte 60.
        if (dos.getShort(0).toInt() and 0xffff != 0x5a4d) return null
        val peOffset = dos.getInt(60).toLong() and 0xffff_ffffL
        val coff = bytes(peOffset, 6)
        // "PE\0\0"
        if (coff.getInt(0) != 0x0000_4550) return null
        return when (coff.getShort(4).toInt() and 0xffff) {
            0x014c -> "X86"
            0x8664 -> "X64"
            0xaa64 -> "ARM64"
            else -> null
        }
    }
}
