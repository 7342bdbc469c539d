package aura.obfuscated

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object LogFiles {
    val INSTALLER_LOG_PATTERN = Regex("installer(?:_[A-Za-z0-9_-]{1,100})?\\.log")
    const val MAX_TAIL_BYTES = 131_072
    const val LATEST_ARCHIVE_NAME = "vc-install-latest.zip"

    fun isInstallerLogFile(path: Path): Boolean {
        val name = path.fileName.toString()
        return (name == "installer-exit.txt" || INSTALLER_LOG_PATTERN.matches(name)) &&
            Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
    }

    fun listInstallerLogs(directory: File): List<File> {
        if (Files.isSymbolicLink(directory.toPath()) || !directory.isDirectory) return emptyList()
        return Files.newDirectoryStream(directory.toPath()).use { paths ->
            paths.asSequence()
                .take(128)
                .filter(::isInstallerLogFile)
                .map(Path::toFile)
                .sortedWith(compareBy(File::getName))
                .take(12)
                .toList()
        }
    }

    fun deleteInstallerLogs(directory: File) {
        Files.newDirectoryStream(directory.toPath()).use { paths ->
            paths.forEach { path ->
                val name = path.fileName.toString()
                if (name == "installer-exit.txt" || INSTALLER_LOG_PATTERN.matches(name)) {
                    check(
                        !Files.isSymbolicLink(path) &&
                            Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS),
                    ) { "Invalid installer log path" }
                    Files.delete(path)
                }
            }
        }
    }

    fun readInstallerExitCode(directory: File): String? = runCatching {
        val file = File(directory, "installer-exit.txt")
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() > 64) {
            return@runCatching null
        }
        file.inputStream().use { input ->
            input.readNBytes(65).toString(Charsets.US_ASCII).trim()
        }.toLongOrNull()?.takeIf { it in Int.MIN_VALUE..UInt.MAX_VALUE.toLong() }?.toString()
    }.getOrNull()

    // Reads at most the last MAX_TAIL_BYTES of a log, keeping UTF-16 reads aligned to whole code units.
    fun readLogTail(file: File): String {
        RandomAccessFile(file, "r").use { source ->
            val signature = ByteArray(minOf(2L, source.length()).toInt()).also(source::readFully)
            val unicode = signature.contentEquals(byteArrayOf(0xff.toByte(), 0xfe.toByte())) ||
                signature.contentEquals(byteArrayOf(0xfe.toByte(), 0xff.toByte()))
            val start = (source.length() - MAX_TAIL_BYTES).coerceAtLeast(0L).let {
                if (unicode) it - (it % 2L) else it
            }
            source.seek(start)
            val bytes = ByteArray(minOf(MAX_TAIL_BYTES.toLong(), source.length() - start).toInt())
            source.readFully(bytes)
            val charset = when {
                signature.contentEquals(byteArrayOf(0xff.toByte(), 0xfe.toByte())) -> Charsets.UTF_16LE
                signature.contentEquals(byteArrayOf(0xfe.toByte(), 0xff.toByte())) ->
                    Charsets.UTF_16BE
                else -> Charsets.UTF_8
            }
            val tail = bytes.toString(charset).trimStart(*charArrayOf())
            return if (start == 0L) tail else "[Earlier log content omitted]\n" +
                tail.substringAfter('\n', "")
        }
    }

    fun writeLogBundle(directory: File, destination: File, capture: String) {
        check(destination.isDirectory || destination.mkdirs())
        val temporary = File.createTempFile("vc-install-", ".tmp", destination)
        try {
            ZipOutputStream(temporary.outputStream()).use { archive ->
                fun write(name: String, content: String) {
                    archive.putNextEntry(ZipEntry(name))
                    archive.write(content.toByteArray(Charsets.UTF_8))
                    archive.closeEntry()
                }

                write("capture.txt", capture.take(8_000))
                listInstallerLogs(directory).forEach { file ->
                    val tail = runCatching { readLogTail(file) }.getOrDefault("[Log could not be read]")
                    write(file.name, tail)
                }
            }
            Files.move(
                temporary.toPath(),
                File(destination, LATEST_ARCHIVE_NAME).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            temporary.delete()
        }
    }

    fun hasLogBundle(destination: File) = File(destination, LATEST_ARCHIVE_NAME).let {
        it.isFile && it.length() > 0
    }

    fun copyLogBundle(destination: File, output: OutputStream) {
        File(destination, LATEST_ARCHIVE_NAME).inputStream().use { it.copyTo(output) }
    }
}
