/*
 * Checks the signed-in user's installed games for newer published builds and keeps a persisted
 * snapshot of update offers, per-game check times and prompted keys, mirrored into an observable
 * state flow. syncDownloads gathers games with files or a pending update and prunes stale entries.
 * It then keeps the games that are due, or all of them when forced, fetches product info and depot
 * manifests for each, and writes the resulting offer through updateState. Every snapshot write
 * goes through updateState, which persists to the store and then publishes, both under one lock. A
 * mutex lets only one check run, and overlapping calls return false instead of waiting.
 */
package aura.obfuscated

import androidx.work.WorkManager
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class SteamDownloadMonitor(private val application: AuraApplication) {
    /**
     * The store's current snapshot seeds the flow, so observers start from whatever was persisted.
     */
    private val stateRepository = UpdateSnapshotStore(application)
    private val mutableState = MutableStateFlow(
        GameUpdateState(
            snapshot = stateRepository.snapshot
        )
    )
    /**
     * Taken with tryLock, so a second check is dropped rather than queued.
     */
    private val checkMutex = Mutex()
    /**
     * Keeps each persist-then-publish pair in updateState from interleaving with another.
     */
    private val mutationLock = Any()
    /**
     * SupervisorJob keeps one failed background job from cancelling the others.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val state: StateFlow<GameUpdateState> = mutableState.asStateFlow()

    /**
     * Runs off the caller's thread, and runCatching swallows failures. A key with no matching
     * offer is removed at the next prune.
     */
    fun markPrompted(key: String) {
        backgroundScope.launch {
            runCatching {
                updateState { current -> current.copy(prompted = current.prompted + key) }
            }
        }
    }

    // A finished install drops the offers its new version satisfies.
    fun onDownloadFinished() = pruneState()

    /**
     * Forcing skips both the auto-update setting and the due-time filter.
     */
    fun refreshAsync() {
        backgroundScope.launch { syncDownloads(force = true) }
    }

    /**
     * Returns true only if at least one game was checked to completion; every guard below returns
     * false.
     */
    suspend fun syncDownloads(force: Boolean, game: Game? = null): Boolean = withContext(Dispatchers.IO) {
        val signedIn = application.sessionManager.pairingState.value as? PairingState.SignedIn
            ?: return@withContext false
        if (!signedIn.online ||
            RuntimeLaunchDiagnostics.isActive(application)
        ) {
            return@withContext false
        }
        // The auto-update setting gates only non-forced calls.
        if (!force && !application.componentUpdater.state.value.snapshot.autoUpdateEnabled) {
            return@withContext false
        }
        // The cheap guards run before locking, so these early returns need no unlock; once inside
        // the try, the finally releases the lock.
        if (!checkMutex.tryLock()) {
            return@withContext false
        }
        var metadataChanged = false
        try {
            // A game with a pending update counts even when it has no files yet.
            val installedGames = game?.let { listOf(it) } ?: application.sessionManager.libraryGames.value
            val importedGames = installedGames.filter { current ->
                !current.isInvalidId && (
                        application.downloadManager.hasGameFiles(current.id) ||
                                application.downloadManager.isUpdatePending(current.id)
                        )
            }
            // Pruning first drops check times of games no longer installed before due times are
            // read.
            pruneState()
            val now = System.currentTimeMillis()
            // Check times are keyed as user id and game id joined by a colon, e.g. "42:730".
            val dueGames = importedGames.filter { current ->
                force ||
                        PlaytimeRules.isDue(
                            lastSuccessfulUpdate =
                                state.value.snapshot.checked["${signedIn.id}:${current.id}"],
                            now = now
                        )
            }
            if (dueGames.isEmpty()) {
                return@withContext false
            }
            // Set only once there is work; the finally always clears it.
            mutableState.update { current ->
                current.copy(checking = true, error = false, checkedGame = null)
            }
            val licenses = application.sessionManager.licenses()
            // Collects "game:<id>" tags from unfinished steam-download jobs, e.g. "game:730", so
            // games already downloading are skipped.
            val activeTags = WorkManager.getInstance(application)
                .getWorkInfosByTag("steam-download")
                .await()
                .filterNot { workInfo -> workInfo.state.isFinished }
                .flatMap { workInfo -> workInfo.tags }
                .filter { tag -> tag.startsWith("game:") }
                .toSet()
            for (current in dueGames) {
                ensureActive()
                // Rechecked for each game: a sign-out, going offline, an account switch or a
                // runtime launch stops the loop, and the remaining games wait for a later call.
                if (!isActiveDownload(signedIn) ||
                    RuntimeLaunchDiagnostics.isActive(application)
                ) {
                    break
                }
                // Games that already have a running download are skipped
                if ("game:${current.id}" in activeTags) {
                    continue
                }
                try {
                    val productInfo = application.sessionManager.productInfo(current.id)
                    val depots = DepotResolver.resolveManifests(
                        current.id,
                        productInfo,
                        licenses,
                        application.sessionManager::productInfo
                    )
                    // A missing public build id becomes an empty string, and each manifest is
                    // converted through toULong to its unsigned decimal form.
                    val latest = InstalledSteamVersion(
                        appId = current.id,
                        buildId = productInfo["depots"]["branches"]["public"]["buildid"].value ?: "",
                        depots = depots.associate { depot ->
                            depot.id to depot.manifest.toULong().toString()
                        }
                    )
                    // Rechecked because the product-info requests above can take a while.
                    if (!isActiveDownload(signedIn)) {
                        break
                    }
                    // The game's files may have been removed while its info was being fetched.
                    if (!application.downloadManager.hasGameFiles(current.id) &&
                        !application.downloadManager.isUpdatePending(current.id)
                    ) {
                        continue
                    }
                    // A null entry means no offer, yet the old offer for this owner and game is
                    // still replaced and the check time is still recorded.
                    val entry = PlaytimeRules.buildEntry(
                        userId = signedIn.id,
                        game = current,
                        installedManifest = application.downloadManager.getGameInfo(current.id),
                        latestManifest = latest,
                        installing = application.downloadManager.isUpdatePending(current.id)
                    )
                    updateState { snapshot ->
                        val offers = snapshot.offers.filterNot { offer ->
                            offer.owner == signedIn.id && offer.game.id == current.id
                        } + listOfNotNull(entry)
                        snapshot.copy(
                            offers = offers,
                            checked = snapshot.checked + ("${signedIn.id}:${current.id}" to now),
                            prompted = snapshot.prompted.intersect(
                                offers.map { offer -> offer.cacheKey() }.toSet()
                            )
                        )
                    }
                    mutableState.update { state -> state.copy(checkedGame = current.id) }
                    if (game == null || game.id == current.id) {
                        metadataChanged = true
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failure for one game is flagged and the remaining games are still checked
                    mutableState.update { state -> state.copy(error = true) }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Catches failures before the loop, such as fetching licenses or querying WorkManager.
            mutableState.update { current -> current.copy(error = true) }
        } finally {
            mutableState.update { current -> current.copy(checking = false) }
            checkMutex.unlock()
        }
        metadataChanged
    }

    /**
     * An offer stays if its update is pending, or if files exist and the installed info does not
     * match the offer's version, a null info included; && binds tighter than ||. Files present
     * with a matching version drops it, and so does having no files and no pending update.
     */
    fun pruneState() {
        updateState { current ->
            val offers = current.offers.filter { offer ->
                application.downloadManager.isUpdatePending(offer.game.id) ||
                        application.downloadManager.hasGameFiles(offer.game.id) &&
                        application.downloadManager.getGameInfo(offer.game.id)
                            ?.sameAs(offer.version) != true
            }
            // Reads the text after the first colon as the game id, so "42:730" gives 730; keys
            // that don't parse are dropped.
            val checked = current.checked.filterKeys { key ->
                key.substringAfter(':').toIntOrNull()?.let { gameId ->
                    application.downloadManager.hasGameFiles(gameId) ||
                            application.downloadManager.isUpdatePending(gameId)
                } == true
            }
            val keepPrompts = offers.mapTo(mutableSetOf()) { offer -> offer.cacheKey() }
            current.copy(
                offers = offers,
                checked = checked,
                prompted = current.prompted.intersect(keepPrompts)
            )
        }
    }

    // Drops one offer, as when its update has been started.
    fun remove(cacheKey: String) = updateState { current ->
        current.copy(offers = current.offers.filterNot { offer -> offer.cacheKey() == cacheKey })
    }

    /**
     * The transform runs while the lock is held, so concurrent callers apply their changes one
     * after another to the latest snapshot.
     */
    fun updateState(transform: (GameUpdateSnapshot) -> GameUpdateSnapshot) {
        synchronized(mutationLock) {
            val snapshot = stateRepository.updateSnapshot(transform)
            mutableState.update { current -> current.copy(snapshot = snapshot) }
        }
    }

    /**
     * True only while the same user is still signed in and online and the current session's Steam
     * id matches.
     */
    private fun isActiveDownload(signedIn: PairingState.SignedIn): Boolean {
        val current = application.sessionManager.pairingState.value as? PairingState.SignedIn
        return current != null &&
                current.online &&
                current.id == signedIn.id &&
                application.sessionManager.currentSession?.steamId == signedIn.id
    }
}
