/*
 * Serializable record pairing a byte size with a SHA-256 string, encoded under a fixed serial
 * name.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.runtime.updates.ComponentFile")
data class ComponentFile(
    val size: Long,
    val sha256: String,
)
