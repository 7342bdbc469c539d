/*
 * Persists one JSON-encoded SteamProfile per Steam id in a private SharedPreferences file, keyed
 * by the id's decimal string. Saving overwrites that entry and deleting removes it, both committed
 * asynchronously through apply.
 */
package aura.obfuscated

import android.content.Context
import kotlinx.serialization.json.Json

class ProfileStore(context: Context) {
    private val prefs = context.getSharedPreferences("steam-profile", Context.MODE_PRIVATE)
    /**
     * Ignoring unknown keys lets stored entries with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Falls back to an empty profile when nothing is stored, decoding fails or the stored id differs.
    fun loadProfile(steamId: Long): SteamProfile = runCatching {
        prefs.getString(steamId.toString(), null)?.let { json.decodeFromString(SteamProfile.serializer(), it) }
            ?.takeIf { it.steamId == steamId }
    }.getOrNull() ?: SteamProfile(steamId = steamId)

    fun saveProfile(profile: SteamProfile) {
        val editor = prefs.edit()
        editor.putString(profile.steamId.toString(), json.encodeToString(SteamProfile.serializer(), profile))
        editor.apply()
    }

    fun deleteProfile(steamId: Long) {
        val editor = prefs.edit()
        editor.remove(steamId.toString())
        editor.apply()
    }
}
