package com.winlator.core

import java.io.File
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Unity player logs copied from the last Unity game, exported as one zip. */
object UnityDebugLogs {
    private fun logs(dir: File): List<File> = dir.listFiles().orEmpty()
        .filter { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) && it.length() > 0 }
        .sortedBy { it.name }

    fun available(dir: File): Boolean = logs(dir).isNotEmpty()

    fun export(dir: File, output: OutputStream) {
        // The stream belongs to the caller, so only the zip is finished here.
        val archive = ZipOutputStream(output)
        logs(dir).forEach { file ->
            archive.putNextEntry(ZipEntry(file.name))
            file.inputStream().use { it.copyTo(archive) }
            archive.closeEntry()
        }
        archive.finish()
    }
}
