/*
 * Parses a Windows PE image from disk and reports its architecture, its DLL flag and the lowercase
 * names of the DLLs it imports. analyzeFile opens the file and hands it to parsePe, turning any
 * failed check into null. parsePe reads the DOS header, COFF header, optional header and section
 * table in that order, because each later offset comes from an earlier read. Its local helpers
 * share one byte budget and the section table, so mapRva and readImportName work only after that
 * table is loaded.
 */
package aura.obfuscated

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Locale

object PeImportReader {
    var loadCount: Int = 0

    /**
     * Returns null for anything but a regular file, without following symbolic links. It also
     * returns null on I/O, security or argument errors; every require in parsePe throws
     * IllegalArgumentException, so a malformed header ends here as null too.
     */
    fun analyzeFile(file: File, readImports: Boolean = true): WindowsPeInfo? = try {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            null
        } else {
            RandomAccessFile(file, "r").use { parsePe(it, readImports) }
        }
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: SecurityException) {
        null
    }

    fun parsePe(file: RandomAccessFile, readImports: Boolean): WindowsPeInfo {
        val fileSize = file.length()
        // Total number of bytes this parse may read from the file.
        var importWorkingSet = 262_144

        // Checks that the range lies inside the file and within the remaining budget, then deducts
        // size from it. Writing the check as offset <= fileSize - size avoids overflowing offset +
        // size. Import names are read one byte per call, so each byte draws on the same budget as
        // the headers.
        fun readChecked(offset: Long, size: Int): ByteBuffer {
            require(
                offset >= 0 &&
                    size >= 0 &&
                    offset <= fileSize - size &&
                    size <= importWorkingSet
            )
            importWorkingSet -= size
            val bytes = ByteArray(size)
            file.seek(offset)
            file.readFully(bytes)
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        }

        val dos = readChecked(0L, 64)
        // "MZ" signature
        require(dos.getShort(0).toInt() and 0xffff == 0x5a4d)
        // The unsigned 32-bit value at offset 60 locates the PE header, and it must fall between
        // 64 and 1 MiB.
        val peOffset = dos.getInt(60).toLong() and 0xffff_ffffL
        require(peOffset in 64L..1_048_576L)

        val coffHeader = readChecked(peOffset, 24)
        // "PE\0\0" signature
        require(coffHeader.getInt(0) == 0x0000_4550)
        val machine = coffHeader.getShort(4).toInt() and 0xffff
        val sectionCount = coffHeader.getShort(6).toInt() and 0xffff
        val optionalHeaderSize = coffHeader.getShort(20).toInt() and 0xffff
        require(sectionCount in 1..96)
        require(optionalHeaderSize in 96..4096)

        val optionalStart = peOffset + 24L
        val optionalHeader = readChecked(optionalStart, optionalHeaderSize)
        val arch = when {
            // i386 with a PE32 optional header
            machine == 0x014c &&
                optionalHeader.getShort(0).toInt() and 0xffff == 0x010b ->
                CpuArch.X86
            // AMD64 with a PE32+ optional header
            machine == 0x8664 &&
                optionalHeader.getShort(0).toInt() and 0xffff == 0x020b ->
                CpuArch.X64
            // ARM64 with a PE32+ optional header is only accepted when imports are not read
            readImports ||
                machine != 0xaa64 ||
                optionalHeader.getShort(0).toInt() and 0xffff != 0x020b ->
                throw IllegalArgumentException("Unsupported PE architecture")
            else -> CpuArch.X64
        }
        // Bit 0x2000 of the COFF characteristics is the PE DLL flag.
        val isDll = (coffHeader.getShort(22).toInt() and 0x2000) != 0

        // Data directories start at 96 in a PE32 optional header and at 112 in PE32+, with their
        // count in the 4 bytes just before, capped at 16. Each entry is 8 bytes, so a PE32+ header
        // with 16 entries must be at least 112 + 128 = 240 bytes.
        val dataDirectoryOffset = if (arch == CpuArch.X86) 96 else 112
        require(optionalHeaderSize >= dataDirectoryOffset)
        val directoryCount =
            (optionalHeader.getInt(dataDirectoryOffset - 4).toLong() and 0xffff_ffffL)
                .coerceAtMost(16L)
                .toInt()
        require(optionalHeaderSize >= dataDirectoryOffset + directoryCount * 8)
        // PE32 keeps a 4-byte image base at 28 and PE32+ an 8-byte one at 24; the value is used
        // only to turn delay-load addresses into RVAs.
        val imageBase = if (arch == CpuArch.X86) {
            optionalHeader.getInt(28).toLong() and 0xffff_ffffL
        } else {
            optionalHeader.getLong(24)
        }
        val sizeOfHeaders =
            optionalHeader.getInt(60).toLong() and 0xffff_ffffL
        val sectionBytes = (sectionCount * 40).toLong()
        val sectionTable = readChecked(
            optionalStart + optionalHeaderSize,
            sectionBytes.toInt()
        )
        // Every section's raw data must lie inside the file.
        for (sectionIndex in 0 until sectionCount) {
            val offset = sectionIndex * 40
            val rawSize = sectionTable.getInt(offset + 16).toLong() and 0xffff_ffffL
            require(
                rawSize == 0L ||
                    (sectionTable.getInt(offset + 20).toLong() and 0xffff_ffffL) <= fileSize - rawSize
            )
        }

        // Ranges wholly inside the headers map to themselves. Otherwise the first section whose
        // start (at 12) and length (at 16) cover the whole range wins: rva 0x2010 in a section
        // starting at 0x2000 with raw pointer 0x600 gives 0x610. Zero or negative RVAs fail the
        // require.
        fun mapRva(rva: Long, size: Int): Long {
            require(rva > 0)
            if (rva < sizeOfHeaders && size <= sizeOfHeaders - rva) return rva
            for (sectionIndex in 0 until sectionCount) {
                val offset = sectionIndex * 40
                val virtualStart = sectionTable.getInt(offset + 12).toLong() and 0xffff_ffffL
                val displacement = rva - virtualStart
                val virtualSize = sectionTable.getInt(offset + 16).toLong() and 0xffff_ffffL
                val rawPointer = sectionTable.getInt(offset + 20).toLong() and 0xffff_ffffL
                if (displacement in 0..<virtualSize && size <= virtualSize - displacement) {
                    return rawPointer + displacement
                }
            }
            throw IllegalArgumentException("Unmapped PE data")
        }

        // Each byte is mapped and read separately, and only printable ASCII without spaces is
        // accepted. A name longer than 95 characters throws. Lowercasing with Locale.ROOT keeps
        // the result independent of the default locale.
        fun readImportName(rva: Long): String {
            val textBytes = StringBuilder()
            for (index in 0..<96) {
                val byte = readChecked(mapRva(rva + index, 1), 1).get(0).toInt() and 0xff
                if (byte == 0) return textBytes.toString().lowercase(Locale.ROOT)
                require(byte in 0x21..<0x7f)
                textBytes.append(byte.toChar())
            }
            throw IllegalArgumentException("Unterminated PE import")
        }

        if (!readImports) {
            // ARM64 images are only accepted as DLLs.
            if (machine == 0xaa64) {
                // The architecture check lets ARM64 through only here, and such images must also
                // be DLLs. The walker receives the shared readers, so any reads it makes through
                // them draw on the same budget.
                require(isDll)
                ImportDirectoryWalker.walkImports(
                    peOffset = peOffset,
                    coffHeader = coffHeader,
                    optionalHeader = optionalHeader,
                    sectionTable = sectionTable,
                    readBytesAt = ::readChecked,
                    mapRvaAt = ::mapRva,
                )
                return WindowsPeInfo(
                    architecture = arch,
                    isDll = true,
                    imports = emptySet(),
                    isManaged = true,
                )
            }
            return WindowsPeInfo(
                architecture = arch,
                isDll = isDll,
                imports = emptySet(),
            )
        }

        // The linked set drops repeated names and keeps first-seen order, with the import
        // directory ahead of the delay-load one.
        val imports = linkedSetOf<String>()
        for ((directoryIndex, entrySize) in listOf(
            // import directory
            1 to 20,
            // delay-load import directory
            13 to 32,
        )) {
            if (directoryIndex >= directoryCount) continue
            val directoryOffset = dataDirectoryOffset + directoryIndex * 8
            val tableRva = optionalHeader.getInt(directoryOffset).toLong() and 0xffff_ffffL
            val tableSize = optionalHeader.getInt(directoryOffset + 4).toLong() and 0xffff_ffffL
            if (tableRva == 0L && tableSize == 0L) continue
            require(tableRva != 0L && tableSize >= entrySize)
            // At most 256 descriptors are read, and the all-zero terminator counts among them. A
            // table needing more, or whose stated size ends before its terminator, fails the check
            // below.
            val importCount =
                minOf(tableSize / entrySize, 256L).toInt()
            var terminated = false
            for (index in 0..<importCount) {
                val descriptor = readChecked(
                    mapRva(tableRva + index * entrySize, entrySize),
                    entrySize
                )
                if (descriptor.array().all { it == 0.toByte() }) {
                    terminated = true
                    break
                }
                val nameOffset = if (directoryIndex == 1) 12 else 4
                val rawNameRva = descriptor.getInt(nameOffset).toLong() and 0xffff_ffffL
                // When bit 0 of a delay-load descriptor's attributes is clear, the name field
                // holds a virtual address, so the image base is subtracted. For example, with base
                // 0x400000 the value 0x402000 becomes RVA 0x2000, while a value below the base
                // turns negative and fails in mapRva.
                val nameRva = if (
                    directoryIndex == 13 &&
                    descriptor.getInt(0).toLong() and 0xffff_ffffL and 1L == 0L
                ) {
                    rawNameRva - imageBase
                } else {
                    rawNameRva
                }
                imports += readImportName(nameRva)
            }
            // The descriptor table must end with an all-zero entry.
            require(terminated)
        }
        return WindowsPeInfo(arch, isDll, imports)
    }
}
