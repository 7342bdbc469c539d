package aura.obfuscated

import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Reads the Winlator roots for the file browser: listings, text previews and exports. Every
 * location is resolved inside its root; a path that leaves the root is refused.
 */
class DocumentScanner(private val roots: List<WinlatorRoot>) {
    companion object {
        private const val PREVIEW_BYTES = 64 * 1024
        private const val BUFFER_BYTES = 64 * 1024

        /**
         * Steam games, local games, one root per container home, and the whole system image.
         * Roots whose folder does not exist are left out.
         */
        fun roots(filesDir: File, rootDir: File): List<WinlatorRoot> {
            val containers = File(rootDir, "home").listFiles()
                ?.filter { it.isDirectory && it.name.startsWith("xuser-") }
                ?.sortedBy { it.name.removePrefix("xuser-").toIntOrNull() ?: Int.MAX_VALUE }
                .orEmpty()
                .map { WinlatorRoot(it.name, it, ComponentSource.CONTAINER, it.name.removePrefix("xuser-")) }
            return (listOf(
                WinlatorRoot("steam", File(filesDir, "games"), ComponentSource.STEAM),
                WinlatorRoot("local", File(filesDir, "local-games"), ComponentSource.LOCAL),
            ) + containers + WinlatorRoot("system", rootDir, ComponentSource.SYSTEM))
                .filter { it.directory.isDirectory }
        }
    }

    private fun root(id: String): WinlatorRoot =
        roots.firstOrNull { it.id == id } ?: throw FileNotFoundException(id)

    private fun resolve(location: WinlatorLocation): File {
        val base = root(location.root).directory.canonicalFile
        val file = if (location.path.isEmpty()) base else File(base, location.path)
        val canonical = file.canonicalFile
        if (canonical != base && !canonical.path.startsWith(base.path + File.separator)) {
            throw FileNotFoundException(location.fullPath)
        }
        return file
    }

    private fun entryOf(location: WinlatorLocation, file: File): WinlatorEntry {
        val link = Files.isSymbolicLink(file.toPath())
        // A link that points out of its root is listed but cannot be opened.
        val inside = runCatching { resolve(location) }.isSuccess
        return WinlatorEntry(
            location = location,
            name = if (location.path.isEmpty()) location.root else file.name,
            directory = file.isDirectory,
            size = if (file.isFile) file.length() else 0L,
            modified = file.lastModified(),
            accessible = inside && file.canRead(),
            link = link,
        )
    }

    fun locate(location: WinlatorLocation): WinlatorEntry {
        val file = resolve(location)
        if (!file.exists()) throw FileNotFoundException(location.fullPath)
        return entryOf(location, file)
    }

    /**
     * Folders first, then files, each by name ignoring case.
     */
    fun list(location: WinlatorLocation, checkCancelled: () -> Unit = {}): List<WinlatorEntry> {
        val children = resolve(location).listFiles() ?: throw FileNotFoundException(location.fullPath)
        return children.map { child ->
            checkCancelled()
            entryOf(location.resolve(child.name), child)
        }.sortedWith(compareBy<WinlatorEntry>({ !it.directory }, { it.name.lowercase() }, { it.name }))
    }

    /**
     * The first 64 KiB as text, or null for a file that looks binary (it holds a zero byte or is
     * not valid UTF-8).
     */
    fun preview(location: WinlatorLocation): FilePreview? {
        val file = resolve(location)
        val bytes = file.inputStream().use { it.readNBytes(PREVIEW_BYTES + 1) }
        val truncated = bytes.size > PREVIEW_BYTES
        val head = if (truncated) bytes.copyOf(PREVIEW_BYTES) else bytes
        if (head.any { it == 0.toByte() }) return null
        val decoder = Charsets.UTF_8.newDecoder()
        val text = runCatching { decoder.decode(java.nio.ByteBuffer.wrap(head)).toString() }.getOrElse {
            // A multi-byte character cut at the limit is not a reason to call the file binary.
            if (!truncated) return null
            val out = java.nio.CharBuffer.allocate(head.size)
            if (decoder.reset().decode(java.nio.ByteBuffer.wrap(head), out, false).isError) return null
            out.flip()
            out.toString()
        }
        return FilePreview(text, truncated)
    }

    /**
     * Writes a file as it is, or a folder as a zip. Unreadable files and links inside a folder are
     * skipped and counted. Returns the final totals; onProgress gets the running ones.
     */
    fun copyTo(
        location: WinlatorLocation,
        output: OutputStream,
        checkCancelled: () -> Unit = {},
        onProgress: (FileExportProgress) -> Unit = {},
    ): FileExportProgress {
        val source = resolve(location)
        val buffer = ByteArray(BUFFER_BYTES)
        var progress = FileExportProgress()
        fun copyFile(file: File, target: OutputStream) {
            file.inputStream().use { input ->
                while (true) {
                    checkCancelled()
                    val read = input.read(buffer)
                    if (read < 0) break
                    target.write(buffer, 0, read)
                    progress = progress.copy(bytes = progress.bytes + read)
                    onProgress(progress)
                }
            }
            progress = progress.copy(files = progress.files + 1)
            onProgress(progress)
        }
        if (!source.isDirectory) {
            copyFile(source, output)
            output.flush()
            return progress
        }
        val zip = ZipOutputStream(output)
        fun addFolder(folder: File, prefix: String) {
            val children = folder.listFiles()?.sortedBy { it.name } ?: run {
                progress = progress.copy(skipped = progress.skipped + 1)
                return
            }
            if (children.isEmpty() && prefix.isNotEmpty()) zip.putNextEntry(ZipEntry(prefix)).also { zip.closeEntry() }
            for (child in children) {
                checkCancelled()
                val name = prefix + child.name
                when {
                    Files.isSymbolicLink(child.toPath()) || !child.canRead() ->
                        progress = progress.copy(skipped = progress.skipped + 1)
                    child.isDirectory -> addFolder(child, "$name/")
                    else -> {
                        zip.putNextEntry(ZipEntry(name).apply { time = child.lastModified() })
                        copyFile(child, zip)
                        zip.closeEntry()
                    }
                }
            }
        }
        addFolder(source, "")
        // finish keeps the caller's stream open; the caller closes it.
        zip.finish()
        zip.flush()
        return progress
    }
}
