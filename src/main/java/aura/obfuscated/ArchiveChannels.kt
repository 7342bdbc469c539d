/*
 * Opens archive sources as seekable byte channels for reading, one document at a time or a whole
 * split set joined end to end. openSourceChannel turns a content URI into a channel over its file
 * descriptor. openArchiveChannel opens every volume through a supplied opener, checks each size
 * and joins them in volume order. For 7z archives it checks the signature header before returning
 * the joined channel. Any failure closes whatever was already opened and reports a
 * DownloadException, and the returned channel checks for coroutine cancellation on each read and
 * seek.
 */
package aura.obfuscated

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SeekableByteChannel
import java.util.zip.CRC32
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.commons.compress.utils.MultiReadOnlySeekableByteChannel

internal fun Context.openSourceChannel(document: LocalDocument): SeekableByteChannel {
    // A null descriptor from the resolver becomes SOURCE_UNREADABLE with the document path, before
    // any stream exists to close.
    val pfd = contentResolver.openFileDescriptor(Uri.parse(document.uri2), "r")
        ?: throw DownloadException(ArchiveError.SOURCE_UNREADABLE, document.pathString)
    val stream = ParcelFileDescriptor.AutoCloseInputStream(pfd)
    try {
        val ch = stream.channel
        ch.position(0L)
        // statSize is negative for descriptors that are not regular files, such as pipes or
        // sockets, which cannot be sized or sought.
        if (pfd.statSize < 0) throw IOException("Not a regular document")
        return object : SeekableByteChannel {
            override fun read(dst: ByteBuffer) = ch.read(dst)
            override fun write(src: ByteBuffer?) = ch.write(src)
            override fun position() = ch.position()
            override fun position(newPosition: Long) = ch.position(newPosition)
            override fun size() = ch.size()
            override fun truncate(size: Long) = ch.truncate(size)
            override fun isOpen() = ch.isOpen
            // Closing the stream also closes the descriptor it owns, so the wrapper needs no other
            // cleanup.
            override fun close() = stream.close()
        }
    } catch (e: Exception) {
        // Any failure while probing, including the explicit IOException above, closes the stream
        // and is reported as SOURCE_NOT_SEEKABLE.
        stream.close()
        throw DownloadException(ArchiveError.SOURCE_NOT_SEEKABLE, cause = e)
    }
}

internal fun LocalArchive.openArchiveChannel(
    context: CoroutineContext,
    openVolume: (LocalDocument) -> SeekableByteChannel,
): SeekableByteChannel {
    val channels = mutableListOf<SeekableByteChannel>()
    try {
        for (volume in volumes) {
            context.ensureActive()
            val ch = try {
                openVolume(volume)
            } catch (e: DownloadException) {
                throw e
            } catch (e: IOException) {
                throw DownloadException(ArchiveError.SOURCE_UNREADABLE, volume.pathString, e)
            }
            // The channel is listed before its size check so that a failed check still closes it
            // in the outer catch.
            channels += ch
            val size = ch.size()
            // Empty volumes always fail; the recorded size is compared only when it is
            // non-negative, so a size2 of -1 skips the match.
            if (size <= 0 || volume.size2 >= 0 && size != volume.size2) {
                throw DownloadException(ArchiveError.SOURCE_CHANGED, volume.pathString)
            }
        }
        // Fails on overflow of the combined volume size.
        channels.fold(0L) { total, channel -> Math.addExact(total, channel.size()) }
        val combined = MultiReadOnlySeekableByteChannel(channels)
        if (format == ArchiveFormat.SEVEN_Z)
            // The flag is true when the first and last volumes have equal sizes, which the header
            // check uses to guess that a split set lacks a later part.
            checkArchiveHeader(this, combined, channels.first().size() == channels.last().size())
        return object : SeekableByteChannel {
            override fun read(dest: ByteBuffer): Int {
                // Cancellation is checked before every read, so a cancelled download stops at its
                // next read.
                context.ensureActive(); try {
                    return combined.read(dest)
                } catch (e: IOException) {
                    throw DownloadException(ArchiveError.SOURCE_UNREADABLE, fileName, e)
                }
            }

            override fun write(src: ByteBuffer) = combined.write(src)
            override fun position(newPosition: Long): SeekableByteChannel {
                context.ensureActive(); combined.position(newPosition); return this
            }

            override fun position() = combined.position()
            override fun size() = combined.size()
            override fun truncate(size: Long) = combined.truncate(size)
            override fun isOpen() = combined.isOpen
            override fun close() = combined.close()
        }
    } catch (e: Exception) {
        // This also runs on CancellationException from ensureActive; runCatching keeps a failing
        // close from hiding the original exception.
        channels.forEach { runCatching { it.close() } }
        throw e
    }
}

// Validates the 7z signature header: magic, CRC of the start header and next-header bounds.
private fun checkArchiveHeader(archive: LocalArchive, channel: SeekableByteChannel, sameVolumeSize: Boolean) {
    val buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
    // Reads until all 32 bytes arrive; a read that returns zero or end of data counts as a
    // truncated, corrupt archive.
    while (buffer.hasRemaining()) if (channel.read(buffer) <= 0) throw DownloadException(ArchiveError.CORRUPT)
    val header = buffer.array()
    if (!header.take(6).toByteArray()
            .contentEquals(byteArrayOf(0x37.toByte(), 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27.toByte(), 0x1C))
    ) throw DownloadException(ArchiveError.CORRUPT)
    // The stored CRC covers the last 20 of the 32 header bytes, and the stored value is read as an
    // unsigned 32-bit number to match CRC32.value.
    val crc = CRC32().apply { update(header, 12, 20) }.value
    if (crc != buffer.getInt(8).toUInt().toLong()) throw DownloadException(ArchiveError.CORRUPT)
    val nextHeaderOffset = buffer.getLong(12)
    val nextHeaderSize = buffer.getLong(20)
    if (nextHeaderOffset < 0 || nextHeaderSize < 0) throw DownloadException(ArchiveError.CORRUPT)
    // The header points past the available data: report the next volume of a split set if one seems missing.
    if (Math.addExact(32L, Math.addExact(nextHeaderOffset, nextHeaderSize)) > channel.size()) {
        val first = archive.volumes.first()
        val last = archive.volumes.last()
        if (first.pathString != archive.path && sameVolumeSize) {
            // The next volume name keeps the numeric suffix's width: a last volume ending in 003
            // gives 004, appended to the archive file name.
            val next = (last.pathString.substringAfterLast('.').toInt() + 1)
                .toString().padStart(last.pathString.substringAfterLast('.').length, '0')
            throw DownloadException(ArchiveError.MISSING_VOLUME, "${archive.fileName}.$next")
        }
        throw DownloadException(ArchiveError.CORRUPT)
    }
    // Rewinds so that callers read the archive from its first byte.
    channel.position(0)
}
