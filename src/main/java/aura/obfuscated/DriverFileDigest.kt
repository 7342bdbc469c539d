/*
 * Serializable driver-file size and SHA-256 hash, encoded under a fixed serial name.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.runtime.DriverFileDigest")
data class DriverFileDigest(
    val size: Long,
    val sha256: String,
)
