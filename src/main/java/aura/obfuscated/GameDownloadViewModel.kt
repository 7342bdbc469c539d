/*
 * Acts as the app-wide view model. It exposes session, settings and library state from the
 * application object as StateFlows, and merges WorkManager download records with the download
 * queue's state into a sorted list of DownloadStatus rows. User actions go to the session manager,
 * the download queue or the local repository on viewModelScope. The init block starts long-lived
 * collectors that keep the queue in step with sign-in and the runtime, and that retry Steam app
 * lookups for local games whenever install state changes. Account actions are chained through
 * currentJob, while download actions go through runForOwner, which needs a signed-in owner id.
 */
package aura.obfuscated

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableLongStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.winlator.core.AudioBackend
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** The Kotlin screens know the app-wide view model as AppViewModel. */
typealias AppViewModel = GameDownloadViewModel

/** An input profile is one of the controller presets. */
typealias InputProfile = ControllerPreset

class GameDownloadViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * The cast means the view model can only be built under an AuraApplication; any other
     * Application throws ClassCastException at construction.
     */
    val app: AuraApplication = application as AuraApplication
    val startupSound = StartupSoundPlayer(application)
    val loadingState = LoadingStateController(viewModelScope)
    /**
     * Set once by close() and never reset, so the startup sound plays at most once per view model.
     */
    var closed = false
        private set
    val pairingState: StateFlow<PairingState> = app.sessionManager.pairingState
    val profile: StateFlow<SteamProfile> = app.sessionManager.profile
    /**
     * Shared guard of syncSteamLibrary and refreshProfile: each checks and sets it before
     * starting, so a call while one is running returns without work.
     */
    val busy = MutableStateFlow(false)
    val statusMessage = MutableStateFlow<String?>(null)
    val ready: StateFlow<Boolean> = app.sessionManager.isReady
    /**
     * sourceType is the visible choice and can be cleared to null by clearSelection, while
     * selectedSource keeps the last real choice (STEAM at start) and drives libraryGames and
     * depotIds, so clearing the selection does not empty those lists.
     */
    val sourceType = MutableStateFlow<ContentSource?>(null)
    private val selectedSource = MutableStateFlow(ContentSource.STEAM)
    val repository = app.downloadManager.localLibrary
    val scanState: StateFlow<LibraryScanState> = repository.scanState()
    /**
     * Eagerly started, so the list is filled before any screen subscribes and follows a source
     * switch at once.
     */
    val libraryGames: StateFlow<List<Game>> = combine(
        selectedSource,
        app.sessionManager.ownedGames,
        repository.games(),
    ) { source, steamGames, localGames ->
        if (source == ContentSource.LOCAL) localGames else steamGames
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last subscriber
     * leaves, so a short configuration change does not restart it.
     */
    val filteredGames: StateFlow<List<Game>> = app.downloadManager.library(app.sessionManager.ownedGames)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val settings: StateFlow<AppSettings> = app.settings.appSettings()
    val loginPending = app.sessionManager.loginPending
    val loginPrompt = app.sessionManager.loginPrompt
    val initialLoading = MutableStateFlow(true)
    val installCache = AppDetailsFetcher()
    val pendingMessage = MutableStateFlow<String?>(null)
    val operationError = MutableStateFlow<String?>(null)
    val activeGameId = MutableStateFlow<Int?>(null)
    val launchError = MutableStateFlow<String?>(null)
    /**
     * Used only as a change counter: for example 40 and 2 give 42, and a change in either input
     * yields a new sum; StateFlow drops equal values, so a change that leaves the sum unchanged is
     * not seen.
     */
    val gameIdState: StateFlow<Long> = combine(
        app.downloadManager.totalBytes,
        repository.changes(),
    ) { installVersion, libraryVersion -> installVersion + libraryVersion }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)
    // gameIdState as Compose state: isInstalled reads it, so a screen that asks while composing
    // is redrawn when an install finishes or a game is deleted.
    private val installVersion = mutableLongStateOf(0L)
    /**
     * The revision input only triggers a reload; its value is ignored and the ids are read again
     * from the history cache.
     */
    val depotIds: StateFlow<List<Int>> = combine(
        selectedSource,
        pairingState,
        app.downloadManager.historyCache.revision,
    ) { source, pairing, _ ->
        // Local games are kept under the owner id Long.MAX_VALUE
        val owner = if (source == ContentSource.LOCAL) {
            Long.MAX_VALUE
        } else {
            (pairing as? PairingState.SignedIn)?.id
        }
        // When Steam is selected and nobody is signed in, owner is null and the list is empty.
        owner?.let { app.downloadManager.historyCache.loadIds(it) } ?: emptyList()
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        (pairingState.value as? PairingState.SignedIn)?.let { app.downloadManager.historyCache.loadIds(it.id) }
            ?: emptyList(),
    )
    private var currentJob: Job? = null
    private val workManager = WorkManager.getInstance(application)
    val downloadController: DownloadQueue = app.downloadQueue
    /**
     * gameIdState is a trigger only: when files appear or disappear, the SUCCEEDED rows are
     * checked again against hasGameFiles.
     */
    val downloadItems: StateFlow<List<DownloadStatus>> = combine(
        workManager.getWorkInfosByTagFlow(DOWNLOAD_TAG),
        pairingState,
        downloadController.queueState(),
        gameIdState,
    ) { infos, pairing, queueState, _ ->
        val owner = (pairing as? PairingState.SignedIn)?.id ?: return@combine emptyList<DownloadStatus>()
        // Work is matched by its "owner:<id>" tag and grouped by its "game:" tag; work without a
        // game tag falls under a null key and is dropped below when no app id can be parsed.
        infos.filter { it.tags.contains("owner:$owner") }
            .groupBy { info -> info.tags.firstOrNull { it.startsWith("game:") } }
            .values
            .mapNotNull { group ->
                // Only the most recent work request of each game is shown
                val info = group.maxByOrNull { workTimestamp(it) } ?: return@mapNotNull null
                val appId = info.tags.firstOrNull { it.startsWith("game:") }
                    ?.substringAfter(':')
                    ?.toIntOrNull()
                    ?: return@mapNotNull null
                // Finished work whose game files are gone, such as a deleted game, is hidden.
                if (info.state == WorkInfo.State.SUCCEEDED && !app.downloadManager.hasGameFiles(appId)) {
                    return@mapNotNull null
                }
                val key = SteamKeyFormat.format(owner, appId)
                // Entries the queue has marked removed stay hidden even while WorkManager still
                // holds their record.
                if (queueState.removed.contains(key)) {
                    return@mapNotNull null
                }
                // Without a "name:" tag, app 730 is shown as "App 730".
                val name = info.tags.firstOrNull { it.startsWith("name:") }?.substringAfter(':') ?: "App $appId"
                // WorkManager only reports progress while work runs, so finished work reads its
                // final figures from outputData.
                val data = if (info.state == WorkInfo.State.SUCCEEDED) info.outputData else info.progress
                val sizes = app.downloadManager.getProgress(appId)
                // Missing keys fall back to the sizes the download manager recorded for the app.
                val bytes = data.getLong("bytes", sizes.first)
                val total = data.getLong("total", sizes.second)
                val stage = when (info.state) {
                    // A running worker without a "stage" value gets a fixed label; the else branch
                    // covers ENQUEUED and BLOCKED.
                    WorkInfo.State.RUNNING -> info.progress.getString("stage") ?: "\u6b63\u5728\u8fde\u63a5"
                    WorkInfo.State.SUCCEEDED -> "\u5b89\u88c5\u5b8c\u6210"
                    WorkInfo.State.CANCELLED -> "\u5df2\u6682\u505c"
                    WorkInfo.State.FAILED -> "\u4e0b\u8f7d\u5931\u8d25"
                    else -> "\u7b49\u5f85\u7f51\u7edc / \u6392\u961f\u4e2d"
                }
                val bytesPerSecond = if (info.state == WorkInfo.State.RUNNING) {
                    // A negative speed means unknown and becomes null; remaining time must be
                    // above zero, so 0 and -1 both give null.
                    data.getLong("bytesPerSecond", -1L).takeIf { it >= 0L }
                } else {
                    null
                }
                val detail = if (info.state == WorkInfo.State.RUNNING) data.getString("detail") else null
                val remainingSeconds = if (info.state == WorkInfo.State.RUNNING) {
                    data.getLong("remainingSeconds", -1L).takeIf { it > 0L }
                } else {
                    null
                }
                val progress = DownloadProgress(
                    bytes,
                    total,
                    stage,
                    bytesPerSecond,
                    detail,
                    remainingSeconds = remainingSeconds,
                )
                // ENQUEUED counts as active, so waiting downloads sort first and make
                // isDownloading true.
                val active = info.state == WorkInfo.State.RUNNING || info.state == WorkInfo.State.ENQUEUED
                DownloadStatus(
                    appId,
                    name,
                    progress,
                    active,
                    info.outputData.getString("error"),
                    info.outputData.getString("diagnostic"),
                    queueState.cancelling.contains(key),
                    workTimestamp(info),
                )
            }
            .sortedWith(compareByDescending<DownloadStatus> { it.active }.thenByDescending { it.createdAt })
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList(),
    )
    private var importJob: Job? = null
    private var steamRefreshJob: Job? = null
    val refreshing = MutableStateFlow(false)
    private val fileStore = SteamSearch()
    /**
     * Keyed by local game id, so a game whose lookup is still running is not looked up a second
     * time.
     */
    private val resolveJobs = LinkedHashMap<Int, Job>()

    // At most two Steam app lookups run at the same time
    private val resolveSemaphore = Semaphore(2)

    /**
     * Settings loading starts before the collectors; the session, download and runtime flows they
     * read exist as soon as the fields above are set.
     */
    init {
        loadSettings()
        viewModelScope.launch {
            // Each new value goes to the Compose state first, then unresolved local games are
            // retried.
            gameIdState.collect {
                installVersion.longValue = it
                refreshLocal()
            }
        }
        viewModelScope.launch {
            // ownedGames and gameIdState only trigger a new sync; collectLatest cancels a sync
            // still in progress when any input changes.
            combine(
                pairingState,
                app.sessionManager.ownedGames,
                gameIdState,
                app.wineController.progress,
                app.wineController.sessionManager.state.map { it != null }.distinctUntilChanged(),
            ) { pairing, _, _, runtimeSettings, gameRunning ->
                Triple(pairing, runtimeSettings, gameRunning)
            }.collectLatest { (pairing, runtimeSettings, gameRunning) ->
                val owner = (pairing as? PairingState.SignedIn)?.id ?: return@collectLatest
                downloadController.syncQueue(owner, runtimeSettings, gameRunning)
            }
        }
        // Game updates: the daily check while signed in, online, idle and enabled; the local
        // library rescanned whenever no game runs; the offers pruned when installs change.
        viewModelScope.launch {
            combine(
                pairingState,
                app.sessionManager.ownedGames,
                gameIdState,
                app.wineController.sessionManager.state,
                BooleanMappedFlow(app.componentUpdater.state),
                RetryDecisionLambda(),
            ).collectLatest(DailyRefreshLoop(this@GameDownloadViewModel))
        }
        viewModelScope.launch { app.wineController.sessionManager.state.collect(ActiveCheckCollector(this@GameDownloadViewModel)) }
        viewModelScope.launch { gameIdState.collect(CacheClearCollector(this@GameDownloadViewModel)) }
        viewModelScope.launch {
            // collect handles every progress value in order, while the collectLatest below cancels
            // an unfinished reload when a newer value arrives.
            app.wineController.progress.collect {
                startupSound.applySettings(it)
            }
        }
        viewModelScope.launch {
            app.wineController.progress.collectLatest {
                loadingState.reload(it)
            }
        }
        // A local game's play time is booked while its session runs in the foreground.
        viewModelScope.launch {
            // A new session state cancels the polling task started for the previous one.
            app.wineController.sessionManager.state.collectLatest { PollingLoopTask(this@GameDownloadViewModel).runSuspend(it) }
        }
    }

    /**
     * Returns without work when auto sign-in is off or a refresh is still running. refreshing is
     * reset in finally, so a failed restore or a cancellation does not leave it set.
     */
    fun refreshSteam() {
        if (!settings.value.autoSignIn) {
            return
        }
        if (steamRefreshJob?.isActive == true) {
            return
        }
        refreshing.value = true
        steamRefreshJob = viewModelScope.launch {
            try {
                if (pairingState.value !is PairingState.SignedIn) {
                    app.sessionManager.restoreSession()
                }
                // The library is refreshed only when the restore ends signed in and the Steam
                // source is still selected.
                if (pairingState.value is PairingState.SignedIn && sourceType.value == ContentSource.STEAM) {
                    refreshCurrentSource()
                }
            } finally {
                refreshing.value = false
            }
        }
    }

    /**
     * Works on the current snapshot of local games without a Steam app id. Lookups run on IO, and
     * the semaphore admits two at a time. The shown callers invoke it on the main thread.
     */
    fun refreshLocal() {
        val unresolved = repository.games().value.filter { it.steamAppId == null }
        for (game in unresolved) {
            if (resolveJobs[game.id]?.isActive == true) {
                continue
            }
            resolveJobs[game.id] = viewModelScope.launch(Dispatchers.IO) {
                resolveSemaphore.withPermit {
                    try {
                        val gameDir = repository.gameDirectory(game.id)
                        val exeDir = findExecutable(gameDir, game.executable).parentFile
                        // A steam_appid.txt next to the game names its Steam app directly
                        val appIdFile = listOfNotNull(
                            File(gameDir, "steam_appid.txt"),
                            exeDir?.resolve("steam_appid.txt"),
                        ).firstOrNull { it.isFile && it.length() <= 64L }
                        // For example, "  440\n" gives 440, while "0", "abc" or an id of
                        // 1500000000 or more gives null and falls through to the store search.
                        val steamAppId = appIdFile?.readText()?.trim()?.toIntOrNull()
                            ?.takeIf { it in 1 until 1500000000 }
                        if (steamAppId != null) {
                            // A failed fetch becomes null. The game must still exist, because it
                            // may have been deleted while the lookup waited or ran, and the
                            // details must carry a name.
                            val details = runCatching { installCache.fetchDetails(steamAppId, true) }.getOrNull()
                            if (details != null &&
                                !details.name.isNullOrBlank() &&
                                repository.findGame(game.id) != null
                            ) {
                                repository.linkSteamApp(game.id, steamAppId, details.name)
                                // Leaves the permit early, so a game linked by its id file is
                                // never searched by name.
                                return@withPermit
                            }
                        }
                        // Otherwise search the store by the game's title and its file name
                        val fileTitle = Regex("([a-z])([A-Z])").replace(
                            NameCleaner.cleanName(game.executable.substringAfterLast('/').substringBeforeLast('.')),
                            "\$1 \$2",
                        )
                        // A generic executable name says nothing about the game, so only the title
                        // is searched. distinctBy normalizeName keeps the same query from being sent
                        // twice.
                        val queries = listOf(
                            game.name,
                            if (!isGenericExecutableName(game.executable)) fileTitle else null,
                        ).filterNotNull()
                            .map { NameCleaner.cleanName(it) }
                            .distinctBy { ExecutableFinder.normalizeName(it) }
                        // Queries run in order and the first match wins; the loop stops after a
                        // match even if the game was deleted in the meantime, in which case
                        // nothing is linked.
                        for (query in queries) {
                            val match = fileStore.search(query) ?: continue
                            if (repository.findGame(game.id) != null) {
                                repository.linkSteamApp(game.id, match.appId, match.name)
                            }
                            break
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // lookups are best effort; the game stays unresolved
                    }
                }
            }
        }
    }

    /**
     * The previous job is cancelled, and the new one joins it before running the block, so two
     * login flows never overlap; a QR login started during a password login waits for the password
     * flow to unwind.
     */
    fun runAccountAction(block: suspend () -> Unit) {
        val previous = currentJob
        previous?.cancel()
        currentJob = viewModelScope.launch(Dispatchers.IO) {
            previous?.join()
            block()
        }
    }

    /**
     * Returns null without launching anything, and without any error message, when nobody is
     * signed in. The error is cleared at the start, so only the latest action's failure is shown.
     */
    fun runForOwner(errorMessage: String, block: suspend (Long) -> Unit): Job? {
        val owner = (pairingState.value as? PairingState.SignedIn)?.id ?: return null
        return viewModelScope.launch(Dispatchers.IO) {
            operationError.value = null
            try {
                block(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                operationError.value = errorMessage
            }
        }
    }

    fun recordGame(appId: Int) {
        // Ids that isOversized accepts are booked under the local owner Long.MAX_VALUE; any other
        // id needs a signed-in account, or nothing is recorded.
        val owner = if (ExecutableFinder.isOversized(appId)) {
            Long.MAX_VALUE
        } else {
            (pairingState.value as? PairingState.SignedIn)?.id ?: return
        }
        app.downloadManager.historyCache.addId(owner, appId)
    }

    /**
     * Choosing Steam refreshes the account library; choosing local retries Steam lookups for
     * unresolved local games.
     */
    fun selectSource(value: ContentSource) {
        selectedSource.value = value
        sourceType.value = value
        if (value == ContentSource.STEAM) {
            refreshSteam()
            return
        }
        refreshLocal()
    }

    fun clearSelection() {
        sourceType.value = null
    }

    /**
     * One import at a time: a call while one runs is ignored.
     */
    fun importFromUri(uri: Uri) {
        if (importJob?.isActive == true) {
            return
        }
        importJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.importGame(uri)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // a failed import leaves the library unchanged
            } finally {
                // NonCancellable lets the lookups start even after cancelImport, and Main keeps
                // refreshLocal on the main thread.
                withContext(NonCancellable + Dispatchers.Main) {
                    refreshLocal()
                }
            }
        }
    }

    fun cancelImport() {
        importJob?.cancel()
    }

    /** Answers the password request of the archive being imported. */
    fun submitLocalArchivePassword(appId: Long, password: String): Boolean = repository.submitPassword(appId, password)

    fun isKnownGame(ownerId: Long, path: String): Boolean = repository.containsGame(ownerId, path)

    /**
     * onResult gets true or false on the main thread; on failure launchError is set before the
     * callback runs.
     */
    fun saveLaunchTarget(
        game: Game,
        executablePath: String,
        onResult: (Boolean) -> Unit = {},
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        val saved = try {
            app.downloadManager.setLaunchExecutable(game.id, executablePath)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            launchError.value = "\u65e0\u6cd5\u4fdd\u5b58\u542f\u52a8\u6587\u4ef6\uff0c\u8bf7\u91cd\u8bd5"
            false
        }
        withContext(Dispatchers.Main) {
            onResult(saved)
        }
    }

    fun close() {
        if (closed) {
            return
        }
        closed = true
        startupSound.play()
    }

    /**
     * The sound player is released before the base class clears the view model.
     */
    override fun onCleared() {
        startupSound.close()
        super.onCleared()
    }

    /**
     * During init, sourceType is still null, so no Steam refresh starts here; the runtime is
     * initialized only after the settings have loaded.
     */
    fun loadSettings() {
        viewModelScope.launch {
            initialLoading.value = true
            app.settings.load()
            if (settings.value.autoSignIn && sourceType.value == ContentSource.STEAM) {
                refreshSteam()
            }
            initialLoading.value = false
            app.wineController.initializeRuntime()
        }
    }

    /**
     * A null source takes the else branch and refreshes the Steam library.
     */
    fun refreshCurrentSource(): Job = viewModelScope.launch(Dispatchers.IO) {
        if (sourceType.value == ContentSource.LOCAL) {
            // The local library is not rescanned while a runtime launch diagnostic is active, but
            // the lookups below still run.
            if (!RuntimeLaunchDiagnostics.isActive(app)) {
                // a failed rescan keeps the previous library
                runCatching { repository.rescan() }
            }
            withContext(Dispatchers.Main) {
                refreshLocal()
            }
        } else {
            app.sessionManager.refreshLibrary()
        }
    }

    /**
     * A failure shows the exception's message, which may itself be null.
     */
    fun syncSteamLibrary() {
        if (busy.value) {
            return
        }
        busy.value = true
        statusMessage.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                app.sessionManager.syncLibrary()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                statusMessage.value = e.message
            } finally {
                busy.value = false
            }
        }
    }

    fun setAudioBackend(backend: AudioBackend): Job = viewModelScope.launch {
        app.settings.audio.applyAudioSettings(backend = backend)
    }

    fun setAudioLatency(value: Int): Job = viewModelScope.launch {
        app.settings.audio.applyAudioSettings(latencyMillis = value)
    }

    fun setInputProfile(profile: InputProfile): Job = viewModelScope.launch {
        app.appSettings.setFilterMode(profile)
    }

    fun startQrLogin() {
        runAccountAction {
            app.sessionManager.loginWithQr()
        }
    }

    fun saveCredentials(username: String, password: String) {
        runAccountAction {
            app.sessionManager.login(username, password)
        }
    }

    val steamReconnecting: StateFlow<Boolean> = app.sessionManager.reconnecting

    fun guard(code: String) = app.sessionManager.submitGuardCode(code)

    fun loginDiagnostic(): String = app.sessionManager.loginDiagnostics()

    fun setSteamUsername(value: String) {
        app.sessionManager.setUsername(value)
    }

    fun getSteamUsername(): String = app.sessionManager.username()

    /**
     * Unlike runAccountAction, no new currentJob is set; the session is told to cancel only after
     * the old flow has finished unwinding.
     */
    fun cancelLogin() {
        val previous = currentJob
        previous?.cancel()
        viewModelScope.launch {
            previous?.join()
            app.sessionManager.cancelLogin()
        }
    }

    /**
     * The order matters: the account job stops, every download is cancelled and awaited, the
     * session logs out, and only then is finished work pruned, so the next account sees no old
     * records.
     */
    fun signOut(): Job = viewModelScope.launch(Dispatchers.IO) {
        currentJob?.cancelAndJoin()
        workManager.cancelAllWorkByTag(DOWNLOAD_TAG).result.await()
        app.sessionManager.logout()
        workManager.pruneWork().result.await()
    }

    fun startDownload(game: Game): Job? =
        runForOwner("\u65e0\u6cd5\u6dfb\u52a0\u4e0b\u8f7d\u4efb\u52a1\uff0c\u8bf7\u91cd\u8bd5") { owner ->
            downloadController.enqueue(owner, game)
        }

    /**
     * Failures, such as an update started while the game runs, turn into the fixed error message
     * through runForOwner.
     */
    fun startGameUpdate(update: GameUpdateOffer): Job? =
        runForOwner("\u65e0\u6cd5\u5f00\u59cb\u6e38\u620f\u66f4\u65b0\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u540e\u91cd\u8bd5") { owner ->
            RemoveEntryTask(update, this@GameDownloadViewModel).runSuspend(owner)
        }

    fun pauseDownload(gameId: Int): Job? =
        runForOwner("\u6682\u505c\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5") { owner ->
            downloadController.pause(owner, gameId)
        }

    fun cancelDownload(gameId: Int): Job? =
        runForOwner("\u53d6\u6d88\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5") { owner ->
            downloadController.cancel(owner, gameId)
        }

    fun deleteDownloadRecord(gameId: Int): Job? =
        runForOwner("\u5220\u9664\u4e0b\u8f7d\u8bb0\u5f55\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5") { owner ->
            // Only finished downloads have a record that can be deleted
            if (downloadItems.value.any { it.appId == gameId && it.transferLabel == "\u5b89\u88c5\u5b8c\u6210" }) {
                downloadController.deleteRecord(owner, gameId)
            }
        }

    /**
     * The value read is ignored; reading it is what registers the Compose dependency.
     */
    fun isInstalled(game: Game): Boolean = installVersion.longValue.let { app.downloadManager.hasGameFiles(game.id) }

    /**
     * Queued downloads count too, since active covers ENQUEUED.
     */
    fun isDownloading(game: Game): Boolean = downloadItems.value.any { it.appId == game.id && it.active }

    /**
     * Only one launch at a time: activeGameId blocks new calls until the finally block clears it.
     * onReady runs on the main thread, and any exception it throws becomes launchError.
     */
    fun startGame(game: Game, onReady: () -> Unit) {
        if (activeGameId.value != null) {
            return
        }
        // Local games are booked under Long.MAX_VALUE; a Steam game needs a signed-in account, or
        // the call does nothing.
        val owner = if (game.isLocal) {
            Long.MAX_VALUE
        } else {
            (pairingState.value as? PairingState.SignedIn)?.id ?: return
        }
        launchError.value = null
        activeGameId.value = game.id
        viewModelScope.launch {
            try {
                app.downloadManager.historyCache.addId(owner, game.id)
                onReady()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                launchError.value = e.message ?: e.toString()
            } finally {
                activeGameId.value = null
            }
        }
    }

    private companion object {
        private const val DOWNLOAD_TAG = "steam-download"

        /** When the work was enqueued, from its "created:" tag; 0 when it has none. */
        private fun workTimestamp(info: WorkInfo): Long =
            info.tags.firstOrNull { it.startsWith("created:") }?.substringAfter(':')?.toLongOrNull() ?: 0L
    }

    // The account page's profile sync: FetchStatusCoroutine syncs, SyncJobWaiter then reloads the stored profile.
    var syncJob: Job? = null
    /**
     * Shares the busy guard with syncSteamLibrary. The sync job is stored in syncJob before the
     * waiter starts, so the waiter and other callers can reach it.
     */
    fun refreshProfile() {
        if (busy.value) return
        busy.value = true
        statusMessage.value = null
        val job = viewModelScope.launch(Dispatchers.IO) { FetchStatusCoroutine(this@GameDownloadViewModel).runSuspend(this) }
        syncJob = job
        viewModelScope.launch { SyncJobWaiter(job, this@GameDownloadViewModel).runSuspend(this) }
    }

    // Vulkan driver page: switches the driver the runtime applies at the next launch.
    fun setVulkanDriver(driver: GpuDriver) { viewModelScope.launch { app.wineController.containerHelper.switchDriver(driver) } }
}
