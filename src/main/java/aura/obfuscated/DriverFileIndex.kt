/*
 * Serializable map from file keys to driver digests, stored under a fixed serial name.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("dev.aura.console.runtime.DriverFileIndex") data class DriverFileIndex(val files: Map<String, DriverFileDigest>)
