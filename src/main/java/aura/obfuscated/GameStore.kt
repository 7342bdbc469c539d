package aura.obfuscated

import java.io.File
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves game directories under a root dir and offers low-level
 * operations (size, clear) plus a per-game mutex.
 */
class GameStore(private val root: File) {

    /**
     * One mutex per game id, created on first use and never removed from the map.
     */
    private val locks = ConcurrentHashMap<Int, Mutex>()
    private val revision = MutableStateFlow(0L)
    val revisionFlow = revision.asStateFlow()

    /** Per-game install directory (`<root>/<gameId>`). */
    fun gameDir(gameId: Int): File {
        require(gameId > 0) { "无效的游戏编号" }
        return File(root, gameId.toString())
    }

    /** Whether a game has an install-complete marker and no pending update. */
    fun isInstalled(gameId: Int): Boolean {
        // A pending-update marker overrides any install marker, so a game mid-update reads as not
        // installed.
        if (File(gameDir(gameId), ".aura-update-pending").exists()) return false
        return MARKER_FILES.any { File(gameDir(gameId), it).isFile }
    }

    /** Whether a game directory exists on disk. */
    fun gameExists(gameId: Int): Boolean = Files.exists(gameDir(gameId).toPath(), LinkOption.NOFOLLOW_LINKS)

    /**
     * Atomic increment, so concurrent bumps are never lost and collectors of revisionFlow see a
     * new value.
     */
    fun bumpRevision() {
        revision.update { it + 1L }
    }

    /** Total bytes of all regular files under the game's directory, marker files excluded. */
    suspend fun computeSize(gameId: Int): Long {
        val dir = gameDir(gameId).toPath()
        // A symlinked root or game directory aborts sizing instead of measuring outside the root.
        if (Files.isSymbolicLink(root.toPath()) || Files.isSymbolicLink(dir)) {
            error("游戏目录异常")
        }
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return 0L
        // Captured so the blocking walk can stop early with a cancellation exception.
        val context = coroutineContext
        var total = 0L
        Files.walkFileTree(
            dir,
            object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(path: Path, attrs: BasicFileAttributes): FileVisitResult {
                    context.ensureActive()
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    context.ensureActive()
                    if (attrs.isRegularFile && file.fileName.toString() !in MARKER_FILES) {
                        // addExact throws on Long overflow rather than wrapping to a negative
                        // total.
                        total = Math.addExact(total, attrs.size())
                    }
                    return FileVisitResult.CONTINUE
                }
            },
        )
        return total
    }

    /** Deletes everything under the game's directory, then runs [additionalRemoval]. */
    fun clearGame(gameId: Int, additionalRemoval: () -> Unit) {
        val dir = gameDir(gameId).toPath()
        try {
            if (Files.isSymbolicLink(root.toPath())) error("游戏目录异常，无法删除")
            if (Files.isSymbolicLink(dir)) {
                // For a symlinked game directory only the link is removed, never its target.
                Files.delete(dir)
            } else if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
                    // Markers go first, so a deletion that fails partway leaves the game reading
                    // as not installed.
                    MARKER_FILES.forEach { Files.deleteIfExists(dir.resolve(it)) }
                }
                Files.walkFileTree(dir, DeleteVisitor())
            }
            // Skipped if any deletion step throws.
            additionalRemoval()
        } finally {
            // Bumps even on failure, since the disk may already be partly changed.
            bumpRevision()
        }
    }

    suspend fun <T> withGameLock(gameId: Int, block: suspend () -> T): T {
        require(gameId > 0) { "无效的游戏编号" }
        // Mutex is not reentrant: nesting this call for the same game inside block deadlocks.
        return locks.getOrPut(gameId) { Mutex() }.withLock { block() }
    }

    suspend fun clearGameLocked(gameId: Int, onCleared: () -> Unit) {
        withGameLock(gameId) { clearGame(gameId, onCleared) }
    }

    /** Clears the game under its lock unless it is installed or has a pending update. */
    suspend fun clearUnlessInstalled(gameId: Int, onCleared: () -> Unit) {
        withGameLock(gameId) {
            if (!isInstalled(gameId) && !File(gameDir(gameId), ".aura-update-pending").exists()) clearGame(gameId, onCleared)
        }
    }

    companion object {
        /** Install-complete marker files; skipped when sizing and deleted first when clearing. */
        val MARKER_FILES: List<String> = listOf(".aura-installed", ".aurora-installed")
    }
}
