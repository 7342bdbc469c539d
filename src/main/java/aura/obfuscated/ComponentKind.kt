package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps stored data readable if this enum is renamed or moved.
 */
@Serializable
@SerialName("dev.aura.console.runtime.updates.ComponentKind")
enum class ComponentKind(val displayName: String, val defaultVersion: String) {
    DXVK("DXVK ARM64EC", "2.7.1"),
    VKD3D("VKD3D-Proton ARM64EC", "3.0.1"),
    QUALCOMM("高通 Adreno", "863.1"),
}

// Driver offers are keyed by the same three kinds.
typealias DriverVendor = ComponentKind
