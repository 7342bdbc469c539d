/*
 * Unpacks a 7z or ZIP archive, read through a seekable channel, into an empty directory. extract
 * opens the channel, picks the format path, and maps library failures onto DownloadException
 * kinds. Each format path lists a bounded number of entries as LocalArchiveEntry records and
 * passes them through sanitizeEntries. The caller's filter may then stop after listing; otherwise
 * disk space is checked and entries are written in order through writeEntry. writeEntry streams
 * each file through one shared buffer, enforcing the declared size, a free-space floor and the
 * CRC, and reports bytes to both progress callbacks.
 */
package aura.obfuscated

import android.annotation.SuppressLint
import aura.obfuscated.ArchiveEntries.sanitizeEntries
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.SeekableByteChannel
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.commons.compress.MemoryLimitException
import org.apache.commons.compress.PasswordRequiredException
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Extracts 7z and ZIP archives into a destination directory while checking the available disk space.
 */
@SuppressLint("UsableSpace")
class ArchiveExtractor(
    private val channelFactory: (FileEntry) -> SeekableByteChannel,
    private val usableSpaceProvider: (File) -> Long = File::getUsableSpace,
    private val progressCallback: suspend (Int) -> Unit = { },
) {
    /**
     * Extracts an archive to an empty destination and returns the archive's file entries.
     *
     * @throws IllegalStateException if the destination is not an empty directory.
     * @throws DownloadException if the archive, space, or safety invariants are violated.
     */
    suspend fun extract(
        archive: LocalArchive,
        destination: File,
        password: CharArray? = null,
        filter: (List<FileEntry>) -> Boolean = { true },
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): List<FileEntry> {
        // Precondition: the destination must exist and list no children; a null listing also fails
        // the check, with IllegalStateException.
        check(destination.isDirectory && destination.listFiles()?.isEmpty() == true)
        // One 256 KiB buffer is allocated per call and reused for every entry.
        val copyBuffer = ByteArray(COPY_BUFFER_BYTES)
        try {
            return archive.openArchiveChannel(coroutineContext, channelFactory).use { channel ->
                when (archive.format) {
                    ArchiveFormat.SEVEN_Z ->
                        extractSevenZ(
                            destination,
                            channel,
                            password,
                            filter,
                            onProgress,
                            copyBuffer
                        )
                    ArchiveFormat.ZIP ->
                        extractZip(
                            destination,
                            channel,
                            filter,
                            onProgress,
                            copyBuffer
                        )
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: DownloadException) {
            // Errors already classified by the helpers pass through unchanged instead of reaching
            // the broader handlers below.
            throw exception
        } catch (exception: MemoryLimitException) {
            throw DownloadException(ArchiveError.MEMORY_LIMIT, cause = exception)
        } catch (exception: PasswordRequiredException) {
            throw ArchivePasswordRequiredException()
        } catch (exception: IOException) {
            val message = exception.message
            // A library message such as "Unsupported compression method" maps to UNSUPPORTED, and
            // this is checked before the password case so a supplied password cannot mask it.
            if (message?.startsWith("Unsupported", ignoreCase = true) == true) {
                throw DownloadException(ArchiveError.UNSUPPORTED, cause = exception)
            }
            // With a 7z password supplied, any other I/O failure, including the size or CRC
            // mismatch from writeEntry, is reported as a wrong password rather than corruption.
            if (password != null && archive.format == ArchiveFormat.SEVEN_Z) {
                throw WrongArchivePasswordException(exception)
            }
            throw DownloadException(ArchiveError.CORRUPT, archive.fileName, exception)
        } catch (exception: ArithmeticException) {
            // Math.addExact overflow while summing or counting sizes lands here and is reported as
            // corruption.
            throw DownloadException(ArchiveError.CORRUPT, cause = exception)
        }
    }

    private suspend fun extractSevenZ(
        destination: File,
        channel: SeekableByteChannel,
        password: CharArray?,
        filter: (List<FileEntry>) -> Boolean,
        onProgress: (Long, Long) -> Unit,
        copyBuffer: ByteArray,
    ): List<FileEntry> {
        // The limit of 131072 KiB is 128 MiB; exceeding it raises MemoryLimitException, which
        // extract maps to MEMORY_LIMIT, and broken-archive recovery is off so damaged input fails
        // instead of reading partially.
        val builder = SevenZFile.builder()
            .setSeekableByteChannel(channel)
            .setMaxMemoryLimitKiB(SEVEN_Z_MEMORY_LIMIT_KIB)
            .setTryToRecoverBrokenArchives(false)
        if (password != null) builder.setPassword(password)
        return builder.get().use { archive ->
            val entries =
                archive.entries
                    .take(MAX_ARCHIVE_ENTRIES + 1)
                    .map { entry ->
                        val attributes =
                            if (entry.hasWindowsAttributes) {
                                entry.windowsAttributes
                            } else {
                                // Without Windows attributes the value 0 yields mode 0 and no
                                // reparse bit, so the entry counts as an ordinary file or
                                // directory.
                                0
                            }
                        // Unix file type bits are stored in the upper half of the attributes.
                        val mode = (attributes ushr 16) and 0xF000
                        // linkOrSpecial is set for anti-items, for the Windows reparse-point bit
                        // 0x400, and for any Unix type other than none, directory (0x4000) or
                        // regular file (0x8000).
                        LocalArchiveEntry(
                            path = entry.name.orEmpty(),
                            size = entry.size,
                            directory = entry.isDirectory,
                            crc = if (entry.hasCrc) entry.crcValue else null,
                            linkOrSpecial =
                                entry.isAntiItem ||
                                    (attributes and 0x400) != 0 ||
                                    mode !in listOf(0, 0x4000, 0x8000),
                        )
                    }
            val sanitized = sanitizeEntries(entries)
            val entryInfos = sanitized.toEntryInfos()
            // When the filter rejects the listing, only the file list is returned: nothing is
            // written and disk space is not checked.
            if (!filter(entryInfos)) return@use entryInfos
            destination.checkDiskSpace(sanitized)
            // The same sum checkDiskSpace used, so progress runs from 0 up to this total.
            val knownTotal = sanitized.totalFileBytes()
            var progress = 0L
            onProgress(progress, knownTotal)
            // Each sanitized entry consumes one nextEntry call, pairing the two by position; if
            // the archive yields fewer entries, checkNotNull throws IllegalStateException, which
            // extract does not remap.
            sanitized.forEach { entry ->
                coroutineContext.ensureActive()
                checkNotNull(archive.nextEntry)
                destination.writeEntry(
                    entry,
                    SevenZInputStream(archive),
                    copyBuffer,
                ) { written ->
                    progress += written
                    onProgress(progress, knownTotal)
                }
            }
            entryInfos
        }
    }

    private suspend fun extractZip(
        destination: File,
        channel: SeekableByteChannel,
        filter: (List<FileEntry>) -> Boolean,
        onProgress: (Long, Long) -> Unit,
        copyBuffer: ByteArray,
    ): List<FileEntry> =
        ZipFile.builder()
            .setSeekableByteChannel(channel)
            .setMaxNumberOfDisks(1)
            .get()
            .use { archive ->
                val zipEntries =
                    archive.entries.asSequence().take(MAX_ARCHIVE_ENTRIES + 1).toList()
                // Any entry the library cannot read or that is encrypted rejects the whole archive
                // before anything is written, which is why this path takes no password.
                if (zipEntries.any { !archive.canReadEntryData(it) || it.generalPurposeBit.usesEncryption() }) {
                    throw DownloadException(ArchiveError.UNSUPPORTED)
                }
                val entries =
                    zipEntries.map { entry ->
                        val mode = entry.unixMode and 0xF000
                        LocalArchiveEntry(
                            path = entry.name,
                            size = entry.size,
                            directory = entry.isDirectory,
                            crc = entry.crc.takeIf { it >= 0 },
                            linkOrSpecial =
                                entry.isUnixSymlink ||
                                    (mode != 0 && mode != 0x4000 && mode != 0x8000),
                        )
                    }
                val sanitized = sanitizeEntries(entries)
                val entryInfos = sanitized.toEntryInfos()
                if (!filter(entryInfos)) return@use entryInfos
                destination.checkDiskSpace(sanitized)
                val knownTotal = sanitized.totalFileBytes()
                onProgress(0, knownTotal)
                var progress = 0L
                // Sanitized entries and raw ZIP entries are paired by position, and zip stops at
                // the shorter list.
                sanitized.zip(zipEntries).forEach { (entry, zipEntry) ->
                    coroutineContext.ensureActive()
                    archive.getInputStream(zipEntry).use { input ->
                        destination.writeEntry(
                            entry,
                            input,
                            copyBuffer,
                        ) { written ->
                            progress += written
                            onProgress(progress, knownTotal)
                        }
                    }
                }
                entryInfos
            }

    // Directories are dropped, so the returned list holds only files, each with an empty second
    // field.
    private fun List<LocalArchiveEntry>.toEntryInfos(): List<FileEntry> =
        filterNot { it.directory }.map { entry ->
            FileEntry(entry.path, "", entry.size)
        }

    // Overflow throws ArithmeticException, which extract reports as CORRUPT.
    private fun List<LocalArchiveEntry>.totalFileBytes(): Long =
        filterNot(LocalArchiveEntry::directory).fold(0L) { total, entry -> Math.addExact(total, entry.size) }

    private fun File.checkDiskSpace(entries: List<LocalArchiveEntry>) {
        val required = entries.totalFileBytes()
        // Example: with 1 GiB usable, 64 MiB is held back, so at most 960 MiB of file data passes.
        if (required > usableSpaceProvider(this) - MINIMUM_FREE_BYTES) {
            throw DownloadException(ArchiveError.DISK_SPACE)
        }
    }

    // Only IOException becomes DISK_WRITE; reads from the archive stream happen outside this
    // wrapper and keep their own mapping.
    private fun <T> runIoAction(action: () -> T): T =
        try {
            action()
        } catch (exception: IOException) {
            throw DownloadException(ArchiveError.DISK_WRITE, cause = exception)
        }

    private suspend fun File.writeEntry(
        entry: LocalArchiveEntry,
        input: InputStream,
        copyBuffer: ByteArray,
        onProgressBytes: (Long) -> Unit,
    ) {
        if (entry.path.isEmpty() && entry.directory) return
        val file = ArchivePaths.resolveInside(this, entry.path)
        if (entry.directory) {
            // mkdirs returns false for an existing directory, so the isDirectory check accepts
            // that case.
            if (!file.mkdirs() && !file.isDirectory) throw DownloadException(ArchiveError.DISK_WRITE)
            return
        }
        if (!file.parentFile.mkdirs() && !file.parentFile.isDirectory) {
            throw DownloadException(ArchiveError.DISK_WRITE)
        }
        // createNewFile returns false when the file already exists, as with a repeated path, and
        // that is reported as UNSAFE_PATH instead of overwriting.
        if (!runIoAction(file::createNewFile)) throw DownloadException(ArchiveError.UNSAFE_PATH)
        var written = 0L
        val crc = CRC32()
        val output = runIoAction { FileOutputStream(file) }
        try {
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(copyBuffer)
                if (read < 0) break
                if (read == 0) continue
                val nextWritten = Math.addExact(written, read.toLong())
                // Checked before writing, so output never exceeds the declared size: a 100-byte
                // entry whose first read returns 262144 bytes fails with nothing written.
                if (nextWritten > entry.size) throw DownloadException(ArchiveError.CORRUPT)
                // Before each chunk, usable space must stay at or above 16 MiB, a quarter of the
                // reserve used in checkDiskSpace.
                if (usableSpaceProvider(this) < MINIMUM_FREE_BYTES / 4) {
                    throw DownloadException(ArchiveError.DISK_SPACE)
                }
                runIoAction { output.write(copyBuffer, 0, read) }
                crc.update(copyBuffer, 0, read)
                // The constructor callback gets each chunk size as Int; the per-call callback
                // accumulates it as a Long.
                progressCallback(read)
                onProgressBytes(read.toLong())
                written = nextWritten
            }
        } finally {
            // The output is closed even when the loop throws; a close failure becomes DISK_WRITE.
            runIoAction(output::close)
        }
        // Size must match exactly, which also catches data shorter than declared, and the CRC is
        // compared only when known; the IOException goes to extract's I/O handler.
        if (
            written != entry.size ||
                entry.crc?.takeIf { it != crc.value } != null
        ) {
            throw IOException("Archive size or CRC mismatch")
        }
    }

}

/**
 * 256 KiB copy buffer.
 */
private const val COPY_BUFFER_BYTES = 262_144

/**
 * 128 MiB decoder memory cap for 7z.
 */
private const val SEVEN_Z_MEMORY_LIMIT_KIB = 131_072

/**
 * Entries beyond this many are not read from either format.
 */
private const val MAX_ARCHIVE_ENTRIES = 100_000

/**
 * 64 MiB kept free beyond the extracted data.
 */
private const val MINIMUM_FREE_BYTES = 67_108_864L
