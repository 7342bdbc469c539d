/*
 * Serializable Steam login record; a missing steamId decodes as 0.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the serialized type name independent of this package.
 */
@Serializable
@SerialName("dev.aura.console.data.SteamSession")
data class SteamSession(
    val accountName: String,
    val refreshToken: String,
    val steamId: Long = 0,
)
