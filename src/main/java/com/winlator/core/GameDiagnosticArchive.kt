/*
 * Keeps one fixed-name zip per folder. write builds the new archive in a temporary file in the
 * same folder and then moves it over the fixed name, so available and export see either the old
 * archive or a complete new one. The finally block removes a partial file when building or moving
 * fails.
 */
package com.winlator.core

import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The latest game diagnostics bundle, a zip kept in the game-bundle folder. */
object GameDiagnosticArchive {
    private const val ARCHIVE_NAME = "game-bundle-latest.zip"

    /**
     * A zero-length file counts as unavailable.
     */
    fun available(dir: File): Boolean = File(dir, ARCHIVE_NAME).let { it.isFile && it.length() > 0 }

    fun export(dir: File, output: OutputStream) {
        // This throws if no archive exists, so callers check available first. Only the input
        // stream is closed; output stays open for the caller.
        File(dir, ARCHIVE_NAME).inputStream().use { it.copyTo(output) }
    }

    /** Replaces the bundle with one holding the given text entries. */
    internal fun write(dir: File, entries: Map<String, String>) {
        // Throws IllegalStateException when the folder is missing and cannot be created.
        check(dir.isDirectory || dir.mkdirs())
        val temporary = File.createTempFile("game-bundle-", ".tmp", dir)
        try {
            ZipOutputStream(temporary.outputStream()).use { archive ->
                entries.forEach { (name, content) ->
                    archive.putNextEntry(ZipEntry(name))
                    archive.write(content.toByteArray(Charsets.UTF_8))
                    archive.closeEntry()
                }
            }
            // REPLACE_EXISTING overwrites the previous bundle in a single move within the same
            // folder.
            Files.move(temporary.toPath(), File(dir, ARCHIVE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it deletes the partial archive.
            temporary.delete()
        }
    }
}
