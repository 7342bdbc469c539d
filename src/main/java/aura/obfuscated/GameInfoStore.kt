/*
 * Stores an InstalledSteamVersion as JSON in a file under an install root, reading and writing
 * through AtomicFile and refusing symlinked paths; read turns every failure into null, while write
 * throws and rolls back its partial write.
 */
package aura.obfuscated

import android.util.AtomicFile
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object GameInfoStore {
    const val VERSION_FILE = ".aura-steam-version.json"
    const val PENDING_FILE = ".aura-update-pending"
    // The executable chosen for a Steam game, relative to its install.
    const val EXECUTABLE_FILE = ".aura-launch-executable"

    /**
     * ignoreUnknownKeys lets files with extra fields still decode.
     */
    @JvmField
    val json = Json { ignoreUnknownKeys = true }

    // Returns null when the file is missing, a symlink, oversized, unreadable or invalid.
    fun read(root: File): InstalledSteamVersion? = runCatching {
        val f = File(root, VERSION_FILE)
        // A missing file reports length 0, so the 1..65_536 range rejects missing, empty and
        // oversized files before reading; check throws into runCatching.
        check(!Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(f.toPath()) && f.length() in 1..65_536)
        val text = AtomicFile(f).readFully().decodeToString()
        json.decodeFromString<InstalledSteamVersion>(text).takeIf { it.isValid() }
    }.getOrNull()

    fun write(root: File, current: InstalledSteamVersion) {
        require(current.isValid())
        val f = File(root, VERSION_FILE)
        check(!Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(f.toPath()))
        val atomic = AtomicFile(f)
        val out = atomic.startWrite()
        try {
            out.write(json.encodeToString(current).encodeToByteArray())
            atomic.finishWrite(out)
        } catch (error: Exception) {
            // Discards the partial write so the previous file stays intact.
            atomic.failWrite(out)
            throw error
        }
    }
}
