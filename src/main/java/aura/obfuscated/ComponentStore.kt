/*
 * Persists a single ComponentSnapshot as JSON in private SharedPreferences, with reads and
 * read-modify-write updates serialized on one lock.
 */
package aura.obfuscated

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class ComponentRepository(context: Context) {
    private val prefs = context.getSharedPreferences("component-updates", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Each access decodes the stored JSON again and returns a newly decoded snapshot.
     */
    val snapshot: ComponentSnapshot get() = synchronized(lock) { readSnapshot() }

    @SuppressLint("UseKtx")
    fun updateSnapshot(transform: (ComponentSnapshot) -> ComponentSnapshot): ComponentSnapshot =
        synchronized(lock) {
            // Reading, transforming and writing all happen under the lock, so concurrent updates
            // cannot overwrite one another.
            val updated = transform(readSnapshot())
            // commit writes synchronously, and a false result throws IllegalStateException instead
            // of returning the updated value.
            check(prefs.edit().putString(KEY_SNAPSHOT, json.encodeToString(updated)).commit()) {
                "无法保存组件设置"
            }
            updated
        }

    // Falls back to defaults when the stored snapshot is missing, oversized or unreadable.
    private fun readSnapshot(): ComponentSnapshot =
        runCatching {
            val serialized = prefs.getString(KEY_SNAPSHOT, null).orEmpty()
            check(serialized.length < 512_000)
            json.decodeFromString<ComponentSnapshot>(serialized)
        }.getOrDefault(ComponentSnapshot())

    private companion object {
        // Held in the companion, so every repository instance in the process shares this lock.
        val lock = Any()
        const val KEY_SNAPSHOT = "snapshot"
    }
}
