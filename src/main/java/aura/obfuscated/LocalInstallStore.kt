/*
 * Records which files existed under drive_c before a local installation, and keeps that list in a
 * JSON file in the container root. prepare walks drive_c to build a snapshot. apply writes the
 * snapshot's game id, container id, token and baseline through AtomicFile. load reads that file
 * back and checks it, and deleteIfMatches removes it only when the stored token equals the
 * snapshot's token. The synchronized methods share this object's lock, so writes, reads and
 * deletes do not interleave. prepare, apply and load refuse non-local containers and game ids that
 * fail the ExecutableFinder check.
 */
package aura.obfuscated

import android.util.AtomicFile
import com.winlator.container.Container
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

internal object LocalInstallStore {
    const val RECORD_FILE_NAME = ".aura-local-install.json"

    fun prepare(container: Container, gameId: Int): LocalInstallationSnapshot {
        check(LocalContainers.isLocal(container))
        check(ExecutableFinder.isOversized(gameId))
        return LocalInstallationSnapshot(
            gameId = gameId,
            containerId = container.id,
            baseline = listDriveCFiles(container.rootDir),
        )
    }

    @Synchronized
    fun apply(container: Container, snapshot: LocalInstallationSnapshot) {
        check(LocalContainers.isLocal(container) && container.id == snapshot.containerId)
        check(ExecutableFinder.isOversized(snapshot.gameId))
        val file = recordFileFor(container)
        val content = JSONObject()
            .put("gameId", snapshot.gameId)
            .put("containerId", snapshot.containerId)
            .put("token", snapshot.token)
            .put("baseline", JSONArray(snapshot.baseline))
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The check runs after serializing, so the byte limit measures the real JSON; if it
        // throws, nothing has been written and the existing record is untouched.
        check(snapshot.baseline.size <= 100000 && content.size <= 8388608) {
            "Local installation record is too large"
        }
        val output = file.startWrite()
        try {
            output.write(content)
            file.finishWrite(output)
        } catch (e: Exception) {
            // failWrite discards the partly written new file, so the previous record stays
            // readable, and the error is rethrown to the caller.
            file.failWrite(output)
            throw e
        }
    }

    @Synchronized
    fun load(container: Container): LocalInstallationSnapshot? = runCatching {
        check(LocalContainers.isLocal(container))
        val file = recordFileFor(container)
        // Read one byte past the limit to detect oversized records.
        val content = file.openRead().use { input ->
            input.readNBytes(8388609)
        }
        check(content.size <= 8388608)
        val json = JSONObject(String(content, Charsets.UTF_8))
        val gameId = json.getInt("gameId")
        val containerId = json.getInt("containerId")
        val token = json.getString("token")
        check(ExecutableFinder.isOversized(gameId) && containerId == container.id)
        check(token.length in 1..64)
        val baselineArray = json.getJSONArray("baseline")
        check(baselineArray.length() <= 100000)
        val baseline = (0 until baselineArray.length()).map(baselineArray::getString)
        LocalInstallationSnapshot(gameId, containerId, baseline, token)
    }.getOrNull()

    @Synchronized
    fun deleteIfMatches(container: Container, snapshot: LocalInstallationSnapshot) {
        val current = load(container)
        // Comparing tokens leaves in place a record that was written from a different snapshot; a
        // missing or invalid record reaches this comparison as a null token.
        if (current?.token == snapshot.token) {
            recordFileFor(container).delete()
        }
    }

    // Drive C files as paths relative to drive_c; one past the save limit is enough to refuse.
    private fun listDriveCFiles(rootDir: File): List<String> {
        val driveC = File(rootDir, ".wine/drive_c")
        return driveC.walkTopDown().filter { it.isFile }.take(100001)
            .map { it.relativeTo(driveC).invariantSeparatorsPath }.toList()
    }

    private fun recordFileFor(container: Container): AtomicFile {
        // Canonicalizing resolves links in the container path itself, and the checks below then
        // reject links at the record's own names.
        val root = container.rootDir.canonicalFile
        val primary = File(root, RECORD_FILE_NAME)
        val backup = File(root, "$RECORD_FILE_NAME.bak")
        val temporary = File(root, "$RECORD_FILE_NAME.new")
        // Refuse record files that are symbolic links.
        check(listOf(primary, backup, temporary).none { file ->
            file.toPath().let(Files::isSymbolicLink)
        }) { "Invalid local installation record" }
        return AtomicFile(primary)
    }
}
