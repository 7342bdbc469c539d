package aura.obfuscated

import java.nio.ByteBuffer
import java.util.Locale

/**
 * Walks the import directory of a PE32+ image through the reader's bounded reads, so a malformed
 * table throws IllegalArgumentException like the rest of PeImportReader. Returns the imported DLL
 * names, lowercased.
 */
internal object ImportDirectoryWalker {
    fun walkImports(
        peOffset: Long,
        coffHeader: ByteBuffer,
        optionalHeader: ByteBuffer,
        sectionTable: ByteBuffer,
        readBytesAt: (Long, Int) -> ByteBuffer,
        mapRvaAt: (Long, Int) -> Long,
    ): Set<String> {
        // PE32+ data directories start at byte 112 of the optional header, with their count in the
        // dword before; PeImportReader has already checked they lie inside it.
        val directoryCount = (optionalHeader.getInt(108).toLong() and 0xffff_ffffL).coerceAtMost(16L).toInt()
        val imports = linkedSetOf<String>()
        // Entry 1 is the import directory; without it there is nothing to walk.
        if (directoryCount < 2) return imports
        val tableRva = optionalHeader.getInt(120).toLong() and 0xffff_ffffL
        val tableSize = optionalHeader.getInt(124).toLong() and 0xffff_ffffL
        if (tableRva == 0L && tableSize == 0L) return imports
        require(tableRva != 0L && tableSize >= 20)
        // Descriptors are 20 bytes, at most 256 of them, and the table must end with a zero one.
        for (index in 0..<minOf(tableSize / 20, 256L).toInt()) {
            val descriptor = readBytesAt(mapRvaAt(tableRva + index * 20, 20), 20)
            if (descriptor.array().all { it == 0.toByte() }) return imports
            val nameRva = descriptor.getInt(12).toLong() and 0xffff_ffffL
            // Names are printable ASCII without spaces, terminated within 96 bytes.
            val name = StringBuilder()
            while (true) {
                val byte = readBytesAt(mapRvaAt(nameRva + name.length, 1), 1).get(0).toInt() and 0xff
                if (byte == 0) break
                require(byte in 0x21..<0x7f && name.length < 95)
                name.append(byte.toChar())
            }
            imports += name.toString().lowercase(Locale.ROOT)
        }
        throw IllegalArgumentException("Unterminated PE import table")
    }
}
