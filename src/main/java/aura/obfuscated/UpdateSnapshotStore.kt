/*
 * Keeps one GameUpdateSnapshot as JSON in private SharedPreferences, and reads and
 * read-modify-write updates all take a lock shared by every instance.
 */
package aura.obfuscated

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.serialization.json.Json

class UpdateSnapshotStore(context: Context) {
    private val prefs = context.getSharedPreferences("game-updates", Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
    }

    val snapshot: GameUpdateSnapshot get() = synchronized(LOCK) { readSnapshot() }

    @SuppressLint("UseKtx")
    fun updateSnapshot(update: (GameUpdateSnapshot) -> GameUpdateSnapshot): GameUpdateSnapshot = synchronized(LOCK) {
        val current = readSnapshot()
        val next = update(current)
        // The update lambda runs under the lock. An unchanged result skips the write, and a failed
        // synchronous commit throws.
        if (next != current) check(prefs.edit().putString(KEY_SNAPSHOT, json.encodeToString(GameUpdateSnapshot.serializer(), next)).commit()) { "无法保存更新记录" }
        next
    }

    private fun readSnapshot(): GameUpdateSnapshot = runCatching {
        // A missing key, a stored string of 2,000,000 characters or more, or unreadable JSON
        // yields a default snapshot instead of an error.
        json.decodeFromString(GameUpdateSnapshot.serializer(), prefs.getString(KEY_SNAPSHOT, null).orEmpty().also { check(it.length < MAX_SIZE) })
    }.getOrDefault(GameUpdateSnapshot())

    private companion object {
        const val KEY_SNAPSHOT = "snapshot"
        const val MAX_SIZE = 2_000_000
        val LOCK = Any()
    }
}
