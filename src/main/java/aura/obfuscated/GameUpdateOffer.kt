package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps stored data readable if this class is renamed or moved.
 */
@Serializable
@SerialName("dev.aura.console.steam.GameUpdateOffer")
data class GameUpdateOffer(
    val owner: Long,
    val game: Game,
    val version: InstalledSteamVersion,
    val needsVerification: Boolean = false,
) {
    /** Owner, game id and the depot entries sorted by depot, joined into one key. */
    fun cacheKey() =
        "$owner:${game.id}:${version.depots.toSortedMap().entries
            .joinToString { (depot, manifest) -> "$depot=$manifest" }}"
}
