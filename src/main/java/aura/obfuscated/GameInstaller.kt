/*
 * Tracks installed games across two backends, picking one per game id with isOversized: ids for
 * which it is true go to the LocalLibrary downloader, and all others go to a GameStore under
 * filesDir/games. Marker files in a game's directory record its state. setPending or startUpdate
 * writes the pending marker before a download, and markInstalled writes the installed marker and
 * removes the pending one afterwards. Each GameStore change calls bumpRevision, which feeds
 * totalBytes and so makes library re-emit. Download progress and launch history live in two
 * SharedPreferences files, and library snapshots are stored as JSON files, one per source.
 */
package aura.obfuscated

import android.content.Context
import android.util.AtomicFile
import aura.obfuscated.ExecutableFinder.isOversized
import androidx.core.content.edit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GameInstaller(private val context: Context) : GameRepository {
    private var repository: RateLimiter = RateLimiter()
    /**
     * Created lazily, so the LocalLibrary is only built the first time a member needs it.
     */
    private val downloader by lazy { LocalLibrary(context) }
    /**
     * ignoreUnknownKeys lets loadSnapshot still decode snapshot files that contain fields Game
     * does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val progressPrefs = context.getSharedPreferences("download-progress", Context.MODE_PRIVATE)
    private val historyPrefs = context.getSharedPreferences("game-launch-history", Context.MODE_PRIVATE)
    val historyCache = HistoryCache(::readHistory, ::writeHistory)
    private val gameStorage = GameStore(File(context.filesDir, "games"))

    fun getRepository(): RateLimiter = repository

    /**
     * Only held for getRepository: the local library behind the downloader does not take it.
     */
    fun setRepository(repository: RateLimiter) { this.repository = repository }

    val catalog: LocalLibrary get() = downloader

    override val localLibrary: LocalLibrary get() = downloader

    /**
     * mkdirs runs on every call, so asking for the directory of a game that was never installed
     * leaves an empty directory behind.
     */
    fun getGameDir(id: Int): File =
        (if (isOversized(id)) downloader.getGameDir(id) else gameStorage.gameDir(id)).apply { mkdirs() }

    override fun gameDirectory(gameId: Int): File = getGameDir(gameId)

    override fun isInstalled(gameId: Int): Boolean = hasGameFiles(gameId)

    fun hasGameFiles(id: Int): Boolean =
        if (isOversized(id)) downloader.canLaunch(id) else gameStorage.isInstalled(id)

    val totalBytes: StateFlow<Long> = gameStorage.revisionFlow

    /**
     * combine waits until all four flows have emitted. Because local comes first, distinctBy keeps
     * the local entry when both lists share an id. totalBytes and totalSize are only triggers
     * here. Games with a false isInvalidId sort first, then by lowercased name, then by id, so
     * "Alpha" (id 9) comes before "beta" (id 3). flowOn(IO) is used because hasGameFiles checks
     * the disk.
     */
    fun library(local: Flow<List<Game>>): Flow<List<Game>> =
        combine(local, downloader.games, totalBytes, downloader.totalSize) { f, d, _, _ ->
            f.plus(d)
                .distinctBy { it.id }
                .filter { hasGameFiles(it.id) }
                .sortedWith(
                    compareBy<Game> { it.isInvalidId }
                        .thenBy { it.name.lowercase() }
                        .thenBy { it.id },
                )
        }.flowOn(Dispatchers.IO)

    fun isPartial(id: Int): Boolean =
        if (isOversized(id)) downloader.hasGameFiles(id) else gameStorage.gameExists(id)

    suspend fun getDownloadedBytes(id: Int): Long =
        if (isOversized(id)) downloader.measureGameSize(id) else gameStorage.computeSize(id)

    /**
     * The installed marker is written before the pending marker is removed. If removing it fails,
     * error throws with both markers still present, and no revision bump happens.
     */
    fun markInstalled(id: Int) {
        val target = getGameDir(id)
        File(target, ".aura-installed").writeText("1")
        if (!File(target, ".aura-update-pending").let { !it.exists() || it.delete() }) error("无法完成游戏更新，请重试")
        // Drop the legacy install marker.
        File(target, ".aurora-installed").delete()
        gameStorage.bumpRevision()
    }

    /** Marks an install as unfinished until markInstalled, so a retry resumes instead of clearing. */
    fun setPending(id: Int) {
        // This goes through getGameDir, so for oversized ids the marker lands in the downloader's
        // directory, which isUpdatePending never checks.
        File(getGameDir(id), ".aura-update-pending").writeText("1")
        gameStorage.bumpRevision()
    }

    /**
     * Keeps the executable chosen for a game: a local game's in its catalog record, a Steam game's
     * beside its install, where launchExecutable reads it at the next launch.
     */
    fun setLaunchExecutable(id: Int, path: String) {
        if (isOversized(id)) return downloader.setLaunchExecutable(id, path)
        // check throws IllegalStateException unless the resolved path is an existing file, and in
        // that case nothing is written.
        check(SafePathResolver.resolveInside(gameStorage.gameDir(id), path).isFile)
        File(gameStorage.gameDir(id), GameInfoStore.EXECUTABLE_FILE).writeText(path)
    }

    /** The executable a game starts: for a Steam game the one chosen for it, once there is one. */
    fun launchExecutable(game: Game): String = if (game.isLocal) game.executablePath
        else File(gameStorage.gameDir(game.id), GameInfoStore.EXECUTABLE_FILE).takeIf { it.isFile }?.readText() ?: game.executablePath

    /**
     * A stored record whose appId differs from id gives null, for example a record with appId 730
     * found in the directory for id 440.
     */
    fun getGameInfo(id: Int): InstalledSteamVersion? =
        if (isOversized(id)) null else GameInfoStore.read(gameStorage.gameDir(id))?.takeIf { it.appId == id }

    fun saveGameInfo(id: Int, info: InstalledSteamVersion) = GameInfoStore.write(gameStorage.gameDir(id), info)

    /** True while the pending-update marker file exists in the game's directory. */
    override fun isUpdatePending(id: Int): Boolean =
        id > 0 && !isOversized(id) && File(gameStorage.gameDir(id), ".aura-update-pending").isFile

    /**
     * Calling this again while an update is pending returns quietly. Clearing the progress means
     * the update download starts counting from zero.
     */
    fun startUpdate(id: Int): Unit {
        require(!isOversized(id))
        if (isUpdatePending(id)) return
        if (!hasGameFiles(id)) error("游戏尚未完成安装")
        File(gameStorage.gameDir(id), ".aura-update-pending").writeText("1")
        clearDownloadProgress(id)
        gameStorage.bumpRevision()
    }

    fun clearGameFiles(id: Int) {
        // Only the marker files are deleted; the game's other files stay in place.
        for (name in GameStore.MARKER_FILES) File(getGameDir(id), name).delete()
        gameStorage.bumpRevision()
    }

    suspend fun clearGameFilesAsync(id: Int) = if (isOversized(id)) downloader.removeGame(id) else gameStorage.clearGameLocked(id) { clearDownloadProgress(id) }

    suspend fun <T> runLocked(id: Int, block: suspend () -> T): T = gameStorage.withGameLock(id, block)

    private fun readHistory(id: Long): String? =
        historyPrefs.getString(id.toString(), null)

    private fun writeHistory(id: Long, value: String) =
        historyPrefs.edit { putString(id.toString(), value) }

    suspend fun cancelDownload(id: Int) = gameStorage.clearUnlessInstalled(id) { clearDownloadProgress(id) }

    private fun clearDownloadProgress(id: Int) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException. saveProgress instead uses edit's default apply, which is
        // asynchronous and reports no failure.
        check(progressPrefs.edit().remove("$id.bytes").remove("$id.total").commit()) { "无法清除下载进度，请重试" }
    }

    /** Best-effort save. */
    fun saveProgress(id: Int, downloaded: Long, total: Long) =
        progressPrefs.edit { putLong("$id.bytes", downloaded).putLong("$id.total", total) }

    /**
     * Gives (0, 0) when nothing has been saved for the id.
     */
    fun getProgress(id: Int): Pair<Long, Long> =
        progressPrefs.getLong("$id.bytes", 0L) to progressPrefs.getLong("$id.total", 0L)

    /**
     * A missing file or JSON that cannot be decoded gives an empty list instead of throwing.
     */
    fun loadSnapshot(source: Long): List<Game> =
        runCatching {
            json.decodeFromString<List<Game>>(File(context.filesDir, "library-$source.json").readText())
        }.getOrDefault(emptyList())

    /**
     * AtomicFile writes to a temporary file and only replaces the existing one on finishWrite.
     * failWrite discards the temporary file, so the previous snapshot survives, and the error is
     * rethrown to the caller.
     */
    @Synchronized
    fun saveSnapshot(source: Long, games: List<Game>) {
        val output = File(context.filesDir, "library-$source.json")
        val atomic = AtomicFile(output)
        val stream = atomic.startWrite()
        try {
            stream.write(json.encodeToString(games).encodeToByteArray())
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
    }

    fun deleteSnapshot(source: Long) {
        File(context.filesDir, "library-$source.json").delete()
    }

}
