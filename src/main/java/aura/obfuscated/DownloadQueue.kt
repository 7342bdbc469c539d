/*
 * Keeps a persisted set of hidden download keys and drives WorkManager download jobs for each
 * owner and game. Each suspending operation takes one mutex, so enqueue, cancel and hide steps run
 * one at a time within a queue instance. Steps that touch WorkManager and also change the set run
 * NonCancellable, so they finish together. State is published as a DownloadQueueState holding the
 * removed set and a cancelling set with the key being cleared. The nested actions find work
 * through the unique name and the game and owner tags they share.
 */
package aura.obfuscated

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import dev.aura.console.steam.GameDownloadWorker
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The last two callbacks default to throwing IllegalStateException, so a queue built without them
 * fails in syncDownloads and runExclusive before any work is cancelled or any key is saved.
 */
class DownloadQueue(
    removed: Set<String>,
    private val saveRemoved: (Set<String>) -> Unit,
    private val enqueueDownload: suspend (Long, Game) -> Unit,
    private val cancelWork: suspend (String) -> Unit,
    private val queryDownloads: suspend (Int) -> Set<String> = {
        throw IllegalStateException("未配置游戏删除操作")
    },
    private val notifyAdded: suspend (Int) -> Unit = {
        throw IllegalStateException("未配置下载清理操作")
    }
) {

    companion object Factory {
        /**
         * Each call builds a separate queue with its own mutex over the same preferences. The
         * saved set is read once here and afterwards only written. Because saveRemoved uses
         * commit, a false result throws through check.
         */
        fun getInstance(context: Context, notify: suspend (Int) -> Unit): DownloadQueue {
            val workManager = WorkManager.getInstance(context)
            val preferences = context.getSharedPreferences("download-queue", Context.MODE_PRIVATE)
            val removed = preferences.getStringSet("removed", emptySet()).orEmpty()
            return DownloadQueue(
                removed = removed,
                saveRemoved = {
                    check(preferences.edit().putStringSet("removed", it).commit()) { "无法保存下载队列" }
                },
                enqueueDownload = EnqueueDownloadAction(workManager)::invokeTyped,
                cancelWork = CancelWorkAction(workManager)::invokeTyped,
                queryDownloads = QueryDownloadsAction(workManager)::invokeTyped,
                notifyAdded = notify
            )
        }
    }

    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(DownloadQueueState(removed.toSet()))
    val state: StateFlow<DownloadQueueState> = mutableState.asStateFlow()

    fun queueState(): StateFlow<DownloadQueueState> = state

    // Storage is written before the flow is updated, so if saveRemoved throws, the flow still
    // shows the old set. An equal set skips both the write and the update.
    fun saveRemovedGames(value: Set<String>) {
        if (value == state.value.removed) return
        saveRemoved(value)
        mutableState.value = state.value.copy(removed = value)
    }

    // Enqueues the download and takes the key off the removed set.
    suspend fun removeGame(uid: Long, game: Game) = mutex.withLock {
        run {
            // If the caller is cancelled after the work is queued, NonCancellable still lets the
            // key come off the set. If enqueueDownload throws, the set stays as it was.
            withContext(NonCancellable) {
                enqueueDownload(uid, game)
                saveRemovedGames(state.value.removed - SteamKeyFormat.format(uid, game.id))
            }
        }
    }

    suspend fun cancelDownload(uid: Long, gameId: Int) = mutex.withLock {
        // Only the unique work named by this owner's key is cancelled. Other owners' downloads of
        // the game and the removed set are left alone.
        run { cancelWork(SteamKeyFormat.format(uid, gameId)) }
    }

    suspend fun markRemoved(uid: Long, gameId: Int) = mutex.withLock {
        run { saveRemovedGames(state.value.removed + SteamKeyFormat.format(uid, gameId)) }
    }

    suspend fun enqueue(uid: Long, game: Game) = removeGame(uid, game)

    // Cancelled work shows as paused and resumes when enqueued again.
    suspend fun pause(uid: Long, gameId: Int) = cancelDownload(uid, gameId)

    // Stops the game's downloads, cleans up the partial install and hides the record.
    suspend fun cancel(uid: Long, gameId: Int) = syncDownloads(uid, gameId)

    suspend fun deleteRecord(uid: Long, gameId: Int) = markRemoved(uid, gameId)

    // The key stays in the cancelling set while the game's downloads are being cleared.
    suspend fun syncDownloads(uid: Long, gameId: Int) = mutex.withLock {
        val key = SteamKeyFormat.format(uid, gameId)
        // This replaces the cancelling set rather than adding to it; the mutex keeps only one key
        // in it at a time.
        mutableState.value = state.value.copy(cancelling = setOf(key))
        try {
            withContext(NonCancellable) {
                // Example: work tagged game:440 with owner tags 7 and 9, called with uid 7, gives
                // the keys for (7,440) and (9,440). The caller's key is added even when no work
                // was found, and the set drops the duplicate.
                val removed = queryDownloads(gameId) + key
                // This runs after the work is cancelled and before the save, so if it throws, the
                // downloads are already stopped but no key is hidden.
                notifyAdded(gameId)
                saveRemovedGames(state.value.removed + removed)
            }
        } finally {
            // Cleared in finally, so a throwing callback doesn't leave the key marked as
            // cancelling.
            mutableState.value = state.value.copy(cancelling = emptySet())
        }
    }

    // Same sequence as syncDownloads, with op in place of notifyAdded. The mutex is held while op
    // runs, so op must not call another locking method of this queue or it waits forever.
    suspend fun runExclusive(uid: Long, gameId: Int, op: suspend () -> Unit) = mutex.withLock {
        run {
            val key = SteamKeyFormat.format(uid, gameId)
            mutableState.value = state.value.copy(cancelling = setOf(key))
            try {
                withContext(NonCancellable) {
                    val removed = queryDownloads(gameId) + key
                    op()
                    saveRemovedGames(state.value.removed + removed)
                }
            } finally {
                mutableState.value = state.value.copy(cancelling = emptySet())
            }
        }
    }

    class EnqueueDownloadAction(private val workManager: WorkManager) {
        suspend fun invokeTyped(uid: Long, meta: Game) {
            // The game: and owner: tags set here are what QueryDownloadsAction reads back.
            val request = OneTimeWorkRequest.Builder(GameDownloadWorker::class.java)
                .setInputData(workDataOf("appId" to meta.id, "name" to meta.name, "owner" to uid))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .addTag("steam-download")
                .addTag("game:${meta.id}")
                .addTag("name:${meta.name}")
                .addTag("owner:${uid}")
                .addTag("created:${System.currentTimeMillis()}")
                .build()
            // KEEP leaves pending or running work with this name in place, so enqueueing a game
            // already downloading adds nothing. await waits until the enqueue is recorded.
            workManager.enqueueUniqueWork(
                SteamKeyFormat.format(uid, meta.id),
                ExistingWorkPolicy.KEEP,
                request
            ).result.await()
        }
    }

    class CancelWorkAction(private val workManager: WorkManager) {
        suspend fun invokeTyped(value: String) {
            workManager.cancelUniqueWork(value).result.await()
        }
    }

    class QueryDownloadsAction(private val workManager: WorkManager) {
        // Cancels all work for the game and returns the keys of the owners it belonged to.
        suspend fun invokeTyped(gameId: Int): Set<String> {
            // The lookup returns work in any state, including finished jobs, so their owners are
            // counted too.
            val active = workManager.getWorkInfosByTag("game:${gameId}").await()
            workManager.cancelAllWorkByTag("game:${gameId}").result.await()
            // Work with no owner tag or a non-numeric owner value is dropped, and repeated owners
            // collapse in toSet.
            return active.mapNotNull { info ->
                info.tags.firstOrNull { it.startsWith("owner:") }
                    ?.substringAfter(':')
                    ?.toLongOrNull()
                    ?.let { SteamKeyFormat.format(it, gameId) }
            }.toSet()
        }
    }

    // Queued downloads are WorkManager work with their own constraints; the runtime's preparation
    // and a running game leave them queued (GameUpdateState2 slows them while a game runs).
    fun syncQueue(owner: Long, runtime: RuntimeState, gameRunning: Boolean) = Unit
}
