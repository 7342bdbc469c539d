/*
 * Serializable record of update offers, per-key Long check values and prompted keys; each field
 * defaults to empty, so absent keys still decode.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.steam.GameUpdateSnapshot")
data class GameUpdateSnapshot(
    val offers: List<GameUpdateOffer> = emptyList(),
    val checked: Map<String, Long> = emptyMap(),
    val prompted: Set<String> = emptySet()
)
