/*
 * Deletes a directory tree when passed to Files.walkFileTree: files are removed as they are
 * visited, and each directory only after its contents.
 */
package aura.obfuscated

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class DeleteVisitor : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        Files.delete(file)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
        // A failed listing aborts the walk instead of deleting a directory that may still hold
        // entries.
        exc?.let { throw it }
        Files.delete(dir)
        return FileVisitResult.CONTINUE
    }
}
