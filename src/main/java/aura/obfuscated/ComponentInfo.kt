/*
 * Holds a serializable record of an installed component, with its offer, file name, digest, size
 * and a file map that is empty when absent.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name fixes the encoded type name apart from this class's package.
 */
@Serializable
@SerialName("dev.aura.console.runtime.updates.InstalledComponent")
data class InstalledComponent(
    val offer: ComponentOffer,
    val filename: String,
    val digest: String,
    val size: Long,
    val files: Map<String, ComponentFile> = emptyMap(),
) {
    override fun toString(): String =
        "InstalledComponent(offer=$offer, filename=$filename, digest=$digest, size=$size, files=$files)"
}
