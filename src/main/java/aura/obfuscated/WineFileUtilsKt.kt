/*
 * Provides file helpers for a directory that holds a .wine/drive_c tree: recursive deletion, total
 * size, and a list of candidate executables. The delete and size helpers walk the tree with
 * Files.walkFileTree, which does not follow symbolic links. The listing helper skips symlinked
 * folders and caps both its depth and its file count.
 */
package aura.obfuscated

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal fun File.deleteRecursively() {
    val path = toPath()
    // NOFOLLOW_LINKS makes a dangling symlink count as existing, so it is still deleted.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        return
    }
    // Links are not followed, so a link to a directory is deleted as an entry and its target is
    // left untouched.
    Files.walkFileTree(
        path,
        object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            // Runs after the directory's children are deleted. An error while listing the
            // directory is rethrown, which stops the walk before it tries to delete a non-empty
            // directory.
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                if (exc != null) {
                    throw exc
                }
                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        }
    )
}

internal suspend fun File.totalSize(): Long {
    // The context is captured here because the visitor callbacks cannot suspend. ensureActive
    // throws CancellationException partway through the walk if the job is cancelled.
    return coroutineContext.let { context ->
        if (!exists()) {
            return@let 0L
        }
        val path = toPath()
        var total = 0L
        Files.walkFileTree(
            path,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    context.ensureActive()
                    // Symlinks are read without following them, so they are not regular files and
                    // add nothing to the total.
                    if (attrs.isRegularFile) {
                        // addExact throws ArithmeticException instead of wrapping past
                        // Long.MAX_VALUE.
                        total = Math.addExact(total, attrs.size())
                    }
                    return FileVisitResult.CONTINUE
                }
            }
        )
        total
    }
}

/**
 * Returns paths relative to the receiver with forward slashes, such as
 * .wine/drive_c/Game/bin/name. Top-level windows, users and programdata folders are skipped
 * regardless of case.
 */
internal fun File.listDriveCFiles(): List<String> {
    val driveC = File(this, ".wine/drive_c")
    // listFiles gives null when drive_c is missing or unreadable, and orEmpty turns that into an
    // empty list. Each top-level folder is searched to depth 12 and yields at most 50,000 files.
    return driveC.listFiles()
        .orEmpty()
        .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) && it.name.lowercase() !in setOf("windows", "users", "programdata") }
        .flatMap { directory ->
            directory.walkTopDown()
                .maxDepth(12)
                .onEnter { !Files.isSymbolicLink(it.toPath()) }
                .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && ExecutableFinder.isCandidateExecutable(it.invariantSeparatorsPath) }
                .take(50_000)
                .map { it.relativeTo(this).invariantSeparatorsPath }
                .toList()
        }
}
