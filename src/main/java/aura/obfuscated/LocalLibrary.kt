/*
 * Keeps the catalog of imported games both on disk and in flows for the UI. Every change to the
 * listed games goes through update, which writes the catalog atomically, then swaps the in-memory
 * copy, republishes the game list and bumps the change counter. allocateId and addPlayTime also
 * write the catalog but leave the list and the counter alone. importGame lists the picked
 * documents and splits them into archives and plain game folders. It then copies or extracts each
 * source not seen before under a fresh id, reporting progress, errors and password prompts through
 * the import state. A password prompt suspends the import until submitPassword answers it.
 */
package aura.obfuscated

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * The local game library: games imported from a folder or from 7z/zip archives, kept under
 * filesDir/local-games/<id> and listed in local-catalog.json. Ids start at 1,500,000,000.
 */
@SuppressLint("UsableSpace")
class LocalLibrary(private val context: Context) : GameRepository.LocalLibrary {
    private val root = File(context.filesDir, "local-games")
    /**
     * A write goes to a side file and replaces the catalog only on finishWrite, so a failed write
     * leaves the previous catalog readable.
     */
    private val catalogFile = AtomicFile(File(context.filesDir, "local-catalog.json"))
    /**
     * Unknown keys are ignored, so a catalog with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Read once at construction; rescan reads it again.
     */
    private var catalog = readCatalog()
    private val gameList = MutableStateFlow(catalog.games.map(LocalGameRecord::toGameEntry))
    private val importState = MutableStateFlow(LocalImportState())
    private val changeCount = MutableStateFlow(0L)
    private val sizeTotal = MutableStateFlow(0L)
    @Volatile
    private var passwordWait: Pair<ArchivePasswordRequest, CompletableDeferred<String>>? = null
    /**
     * Only askPassword advances it, so each prompt gets a new id and an answer meant for an older
     * prompt is refused.
     */
    private var nextRequestId = 1L

    val games: StateFlow<List<Game>> = gameList.asStateFlow()

    fun games(): StateFlow<List<Game>> = games

    fun scanState(): StateFlow<LocalImportState> = importState.asStateFlow()

    /**
     * Counts every change to the library, so collectors can react to any of them.
     */
    fun changes(): StateFlow<Long> = changeCount.asStateFlow()

    val totalSize: StateFlow<Long> = sizeTotal.asStateFlow()

    /**
     * Only builds the path; nothing is created here.
     */
    fun gameDirectory(appId: Int): File = File(root, appId.toString())

    /**
     * The directory always exists after this call.
     */
    fun getGameDir(id: Int): File = gameDirectory(id).apply { mkdirs() }

    /**
     * Looks in the in-memory catalog, not on disk.
     */
    fun findGame(appId: Int): LocalGameRecord? = catalog.games.firstOrNull { it.id == appId }

    override fun find(gameId: Int): LocalGameRecord? = findGame(gameId)

    fun hasGameFiles(id: Int): Boolean = gameDirectory(id).isDirectory

    // A game whose executable is gone still launches: the launch then offers its .exe files.
    fun canLaunch(id: Int): Boolean = findGame(id) != null && hasGameFiles(id)

    fun measureGameSize(id: Int): Long = gameDirectory(id).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Local games all belong to the owner Long.MAX_VALUE; path is the import source.
     */
    fun containsGame(ownerId: Long, path: String): Boolean =
        ownerId == Long.MAX_VALUE && catalog.games.any { it.source == path || it.source.startsWith("$path#") }

    fun linkSteamApp(appId: Int, steamAppId: Int, name: String) {
        // Matches by id. An unknown id changes no record, but the catalog is still rewritten and
        // counted as a change.
        update { games -> games.map { if (it.id == appId) it.copy(steamAppId = steamAppId, name = name) else it } }
    }

    fun setLaunchExecutable(appId: Int, path: String) {
        // Both checks throw IllegalStateException before anything is written: the game must be in
        // the catalog, and the path must resolve to a file inside its folder.
        val game = checkNotNull(findGame(appId))
        check(SafePathResolver.resolveInside(gameDirectory(appId), path).isFile)
        update { games -> games.map { if (it.id == game.id) it.copy(executable = path) else it } }
    }

    /**
     * Books seconds of play to the game's record. The listed games don't change, so this is no
     * library change.
     */
    @Synchronized
    fun addPlayTime(appId: Int, seconds: Long) {
        // The catalog is written to disk before it replaces the in-memory copy, so a failed write
        // leaves both unchanged.
        val next = catalog.copy(games = catalog.games.map { if (it.id == appId) it.copy(playedSeconds = it.playedSeconds + seconds) else it })
        writeCatalog(next)
        catalog = next
    }

    fun removeGame(id: Int) {
        // The record leaves the catalog before the files are deleted; the total size is then
        // measured again.
        update { games -> games.filterNot { it.id == id } }
        gameDirectory(id).deleteRecursively()
        refreshSize()
    }

    /**
     * Reads the catalog again and drops games whose folder is gone.
     */
    fun rescan() {
        // Only the catalog swap is locked here; update takes the same lock itself afterwards.
        synchronized(this) { catalog = readCatalog() }
        // Dropping games without a folder goes through update, so the catalog is written back and
        // counted as a change even when nothing is dropped.
        update { games -> games.filter { hasGameFiles(it.id) } }
        refreshSize()
    }

    override suspend fun refresh() = rescan()

    /**
     * Answers the pending password request; false when id is not the one waiting.
     */
    fun submitPassword(id: Long, password: String): Boolean {
        val (request, answer) = passwordWait ?: return false
        // An empty password is refused. complete returns false if the wait was already answered,
        // so a second answer to the same prompt is refused too.
        if (request.id != id || password.isEmpty()) return false
        return answer.complete(password)
    }

    /**
     * Imports every game found under uri: a picked folder (its game folders and 7z/zip archives,
     * split volumes joined) or a single picked archive. Sources already imported are skipped.
     * Cancelling removes whatever the current game had copied so far.
     */
    suspend fun importGame(uri: Uri) {
        // busy and scanning stay set while the documents are listed.
        importState.value = LocalImportState(busy = true, scanning = true)
        var imported = 0
        var skipped = 0
        try {
            val (name, documents) = listDocuments(uri)
            // Files that belong to an archive are taken out before grouping by folder, so an
            // archive inside a picked folder is imported only as an archive. Only folders with a
            // Windows executable count as games.
            val archives = groupSplitArchives(documents)
            val archiveUris = archives.flatMap { archive -> archive.volumes.map { it.uri } }.toSet()
            val folders = ExecutableFinder.groupByFolder(name, documents.filterNot { it.uri in archiveUris })
                .filter { launchTarget(it) != null }
            // Nothing importable ends in the catch below as a no-game error.
            if (folders.isEmpty() && archives.isEmpty()) throw DownloadException(ArchiveError.NO_GAME)
            importState.update { it.copy(scanning = false) }
            for (folder in folders) {
                // The source takes the same uri-plus-# form that containsGame matches.
                val source = "$uri#${folder.root}"
                if (containsGame(Long.MAX_VALUE, source)) {
                    skipped++
                    continue
                }
                // Progress counters start again for each game.
                importState.update { it.copy(name = folder.name, copied = 0, total = 0) }
                importFolder(folder, source)
                imported++
                importState.update { it.copy(imported = imported) }
            }
            for (archive in archives) {
                // An archive is known by its first volume's uri, so all split volumes share one
                // source.
                val source = archive.volumes.first().uri
                if (containsGame(Long.MAX_VALUE, source)) {
                    skipped++
                    continue
                }
                importState.update { it.copy(name = archive.displayName, copied = 0, total = 0, extracting = true) }
                // One archive may hold several games, so the count grows by the number it returns.
                imported += importArchive(archive, source)
                importState.update { it.copy(imported = imported, extracting = false) }
            }
            // On success, a fresh state holding only the counts replaces the old one, which clears
            // busy.
            importState.value = LocalImportState(imported = imported, skipped = skipped)
        } catch (e: Exception) {
            // A DownloadException carries its own message resource; any other failure is reported
            // as an unreadable source.
            val message = if (e is DownloadException) {
                context.getString(e.code.messageRes)
            } else {
                context.getString(ArchiveError.SOURCE_UNREADABLE.messageRes)
            }
            // A cancelled import ends quietly with the counts so far.
            importState.value = LocalImportState(
                imported = imported,
                skipped = skipped,
                error = if (e is kotlinx.coroutines.CancellationException) null else message,
            )
            // The exception is rethrown, so the caller still sees the failure or the cancellation.
            throw e
        } finally {
            // Measured on failure too, because games added before the failure stay in the catalog.
            refreshSize()
        }
    }

    private suspend fun importFolder(folder: FolderGroup, source: String) {
        // Negative sizes, such as the -1 used for an unknown size, count as 0. addExact throws on
        // overflow instead of wrapping.
        val total = folder.files.fold(0L) { sum, file -> Math.addExact(sum, maxOf(0L, file.size)) }
        root.mkdirs()
        // For example, with 1 GiB usable, a folder larger than 1 GiB minus 64 MiB is refused
        // before any id is taken.
        if (total > root.usableSpace - MINIMUM_FREE_BYTES) throw DownloadException(ArchiveError.DISK_SPACE)
        // The id is spent even if the copy fails, since allocateId has already stored the next
        // one.
        val id = allocateId()
        val target = gameDirectory(id)
        try {
            // The new id's folder must not exist yet, because mkdirs returns false if it does.
            check(target.mkdirs())
            var copied = 0L
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            importState.update { it.copy(total = total) }
            for (file in folder.files) {
                val output = SafePathResolver.resolveInside(target, file.path)
                output.parentFile?.mkdirs()
                val input = context.contentResolver.openInputStream(Uri.parse(file.uri))
                    ?: throw DownloadException(ArchiveError.SOURCE_UNREADABLE, file.path)
                input.use {
                    output.outputStream().use { out ->
                        while (true) {
                            // Checking before every chunk lets a cancelled import stop in the
                            // middle of a file; the catch then deletes the partial folder.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            copied += read
                            importState.update { it.copy(copied = copied) }
                        }
                    }
                }
            }
            // The record is added only after every file is copied, so a failed copy leaves no
            // entry behind.
            add(LocalGameRecord(id, folder.name, source, checkNotNull(launchTarget(folder)), installer = folder.installer))
        } catch (e: Throwable) {
            // Catching Throwable covers cancellation too, so no partial folder survives.
            target.deleteRecursively()
            throw e
        }
    }

    /**
     * Extracts into a scratch folder, asking for a password when the archive needs one, then moves
     * each game folder found inside to its own id. Returns the number of games added.
     */
    private suspend fun importArchive(archive: LocalArchive, source: String): Int {
        root.mkdirs()
        // A new scratch folder for each archive, kept under root so the later moves stay on one
        // file system.
        val scratch = File(root, ".import-${System.nanoTime()}")
        try {
            val extractor = ArchiveExtractor({ context.openSourceChannel(it) })
            var password: CharArray? = null
            var entries: List<FileEntry>
            // Extraction is retried with each new password until it succeeds. Every attempt starts
            // from an emptied scratch folder, so files from a failed attempt do not mix in.
            while (true) {
                scratch.deleteRecursively()
                check(scratch.mkdirs())
                try {
                    entries = extractor.extract(
                        archive,
                        scratch,
                        password,
                        filter = { files -> ExecutableFinder.groupByFolder(archive.displayName, files).any { launchTarget(it) != null } },
                    ) { copied, total ->
                        importState.update { it.copy(copied = copied, total = total, passwordRequest = null) }
                    }
                    break
                } catch (e: ArchivePasswordRequiredException) {
                    // A first prompt when the archive needs a password, and a retry prompt when
                    // the given one was wrong. Either one suspends until submitPassword answers.
                    password = askPassword(archive.displayName, retry = false)
                } catch (e: WrongArchivePasswordException) {
                    password = askPassword(archive.displayName, retry = true)
                }
            }
            val folders = ExecutableFinder.groupByFolder(archive.displayName, entries).filter { launchTarget(it) != null }
            if (folders.isEmpty()) throw DownloadException(ArchiveError.NO_GAME, archive.fileName)
            for (folder in folders) {
                val id = allocateId()
                // A game at the archive's top level has an empty root, so the whole scratch folder
                // becomes its directory.
                val from = if (folder.root.isEmpty()) scratch else File(scratch, folder.root)
                // The folder is moved, not copied, and a failed move is reported as a write error.
                if (!from.renameTo(gameDirectory(id))) throw DownloadException(ArchiveError.DISK_WRITE)
                // The source plus # plus the folder root lets containsGame find this game from the
                // archive's uri.
                add(LocalGameRecord(id, folder.name, "$source#${folder.root}", checkNotNull(launchTarget(folder)), installer = folder.installer))
            }
            return folders.size
        } finally {
            // Runs on success too; folders already moved out are no longer inside it.
            scratch.deleteRecursively()
        }
    }

    // The first candidate that is a Windows program starts the game.
    private fun launchTarget(folder: FolderGroup): String? =
        folder.executables.firstOrNull { it.endsWith(".exe", ignoreCase = true) }

    private suspend fun askPassword(name: String, retry: Boolean): CharArray {
        // The request is published in the import state so the UI can show it; submitPassword must
        // quote its id.
        val request = ArchivePasswordRequest(nextRequestId++, name, retry)
        val answer = CompletableDeferred<String>()
        passwordWait = request to answer
        importState.update { it.copy(passwordRequest = request) }
        try {
            // Suspends until answered. If the import is cancelled first, await throws and the
            // finally block still clears the prompt.
            return answer.await().toCharArray()
        } finally {
            passwordWait = null
            importState.update { it.copy(passwordRequest = null) }
        }
    }

    /**
     * A picked folder is walked (through the document tree, or the file system for file: uris); a
     * picked file is the only document. Returns the display name and documents with paths relative
     * to the picked folder.
     */
    private suspend fun listDocuments(uri: Uri): Pair<String, List<LocalDocument>> {
        // file: uris are walked directly on the file system.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val base = File(checkNotNull(uri.path))
            if (base.isFile) return base.name to listOf(LocalDocument(base.name, uri.toString(), base.length()))
            // Taking one more than the limit is enough to detect an overflowing listing without
            // walking everything.
            val files = base.walkTopDown().filter { it.isFile }.take(ArchiveEntries.MAX_ENTRY_COUNT + 1).toList()
            if (files.size > ArchiveEntries.MAX_ENTRY_COUNT) throw DownloadException(ArchiveError.TOO_MANY_FILES)
            return base.name to files.map { file ->
                LocalDocument(file.relativeTo(base).invariantSeparatorsPath, Uri.fromFile(file).toString(), file.length())
            }
        }
        // A single picked document takes its name from the provider, else from the uri's last
        // segment. Its size is -1 when no descriptor can be opened.
        if (!DocumentsContract.isTreeUri(uri)) {
            val name = queryName(uri) ?: uri.lastPathSegment.orEmpty()
            val size = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            return name to listOf(LocalDocument(name, uri.toString(), size))
        }
        val rootId = DocumentsContract.getTreeDocumentId(uri)
        val rootName = queryName(DocumentsContract.buildDocumentUriUsingTree(uri, rootId)) ?: rootId.substringAfterLast('/')
        val result = mutableListOf<LocalDocument>()
        // A breadth-first walk of the tree. Each queued folder carries its path prefix, ending in
        // /.
        val pending = ArrayDeque(listOf(rootId to ""))
        while (pending.isNotEmpty()) {
            coroutineContext.ensureActive()
            val (documentId, prefix) = pending.removeFirst()
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId)
            context.contentResolver.query(children, CHILD_COLUMNS, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    val path = prefix + cursor.getString(1)
                    if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                        pending += id to "$path/"
                    } else {
                        // A null size becomes -1, which importFolder counts as 0.
                        val size = if (cursor.isNull(3)) -1L else cursor.getLong(3)
                        result += LocalDocument(path, DocumentsContract.buildDocumentUriUsingTree(uri, id).toString(), size)
                    }
                    // Checked after each row, so listing stops as soon as the limit is passed.
                    if (result.size > ArchiveEntries.MAX_ENTRY_COUNT) throw DownloadException(ArchiveError.TOO_MANY_FILES)
                }
            } ?: throw FileNotFoundException(uri.toString())
        }
        return rootName to result
    }

    /**
     * Any failure to query yields null, so callers fall back to a name taken from the uri.
     */
    private fun queryName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()

    /**
     * Shares the lock with update, so two imports cannot receive the same id. The next id is
     * stored before this one is used.
     */
    @Synchronized
    private fun allocateId(): Int {
        val id = catalog.nextId
        catalog = catalog.copy(nextId = id + 1)
        writeCatalog(catalog)
        return id
    }

    private fun add(record: LocalGameRecord) = update { games -> games + record }

    @Synchronized
    private fun update(change: (List<LocalGameRecord>) -> List<LocalGameRecord>) {
        // The new catalog is written first. Memory, the list flow and the counter change only
        // after the write succeeds, so a failed write changes nothing observable.
        val next = catalog.copy(games = change(catalog.games))
        writeCatalog(next)
        catalog = next
        gameList.value = next.games.map(LocalGameRecord::toGameEntry)
        changeCount.value += 1
    }

    private fun refreshSize() {
        // Walks every game folder; this runs after removals, rescans and every import.
        sizeTotal.value = catalog.games.sumOf { measureGameSize(it.id) }
    }

    /**
     * A missing or unreadable catalog yields a default LocalCatalog instead of an error.
     */
    private fun readCatalog(): LocalCatalog = runCatching {
        json.decodeFromString(LocalCatalog.serializer(), String(catalogFile.readFully(), Charsets.UTF_8))
    }.getOrDefault(LocalCatalog())

    private fun writeCatalog(value: LocalCatalog) {
        val output = catalogFile.startWrite()
        try {
            output.write(json.encodeToString(LocalCatalog.serializer(), value).toByteArray(Charsets.UTF_8))
            catalogFile.finishWrite(output)
        } catch (e: Exception) {
            // failWrite discards the partial write, so the catalog on disk stays the old one; the
            // exception still reaches the caller.
            catalogFile.failWrite(output)
            throw e
        }
    }

    private companion object {
        /**
         * The read buffer size for importFolder; progress is published after each read of up to
         * this many bytes.
         */
        const val COPY_BUFFER_BYTES = 262_144

        /**
         * 64 MiB stay free, as for archives.
         */
        const val MINIMUM_FREE_BYTES = 67_108_864L

        /**
         * The order matters: listDocuments reads these columns by index, 0 to 3.
         */
        val CHILD_COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
    }
}
