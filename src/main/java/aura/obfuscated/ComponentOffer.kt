/*
 * Serializable offer of a downloadable component, identified by a key joining kind, version and
 * checksum.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.runtime.updates.ComponentOffer")
data class ComponentOffer(
    val kind: ComponentKind,
    val version: String,
    val url: String,
    val source: String,
    val sha256: String? = null
) {
    /**
     * A missing sha256 leaves the third segment blank, so offers with and without a checksum
     * differ.
     */
    val key: String get() = "${kind.name}:$version:${sha256.orEmpty()}"
}
