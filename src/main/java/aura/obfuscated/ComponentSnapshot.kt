/*
 * Holds a serializable snapshot of component update state. It covers offers, installed components
 * keyed by kind, prompted ids, the automatic flag and two timestamps, all defaulting to empty,
 * true or zero.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name fixes the encoded type name, so encoded data does not follow the Kotlin
 * class name.
 */
@Serializable
@SerialName("dev.aura.console.runtime.updates.ComponentSnapshot")
data class ComponentSnapshot(
    val offers: List<ComponentOffer> = emptyList(),
    val installed: Map<ComponentKind, InstalledComponent> = emptyMap(),
    val prompted: Set<String> = emptySet(),
    val automatic: Boolean = true,
    val lastChecked: Long = 0,
    val lastAttempt: Long = 0,
) {
    // Names the settings page reads.
    val autoUpdateEnabled: Boolean get() = automatic
    val lastCheckedAt: Long get() = lastChecked
}
