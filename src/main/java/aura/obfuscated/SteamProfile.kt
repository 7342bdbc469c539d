/*
 * Holds a serializable Steam profile; update merges a new name and avatar bytes only when the id
 * matches.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.steam.SteamProfile")
data class SteamProfile(
    val steamId: Long,
    val displayName: String = "",
    val avatarHash: String? = null,
) {
    /**
     * Null unless the hash is exactly 40 lowercase hex digits and not all zeros.
     */
    val avatarUrl: String?
        get() = avatarHash?.takeIf { hash ->
            hash.matches(Regex("[0-9a-f]{40}")) && hash.any { it != '0' }
        }?.let { hash -> "https://avatars.steamstatic.com/${hash}_full.jpg" }

    fun update(
        id: Long,
        name: String?,
        hash: ByteArray?,
    ): SteamProfile {
        if (id != steamId) return this

        // Exactly 20 bytes become 40 lowercase hex digits; null or any other size keeps the old
        // hash.
        val nextAvatarHash = if (hash != null && hash.size == 20) {
            hash.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        } else {
            avatarHash
        }

        return copy(
            displayName = name?.trim()?.takeIf { it.isNotEmpty() }?.take(128) ?: displayName,
            avatarHash = nextAvatarHash,
        )
    }
}
