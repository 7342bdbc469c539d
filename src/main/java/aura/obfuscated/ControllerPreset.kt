/*
 * Serializable set of controller presets, stored under a fixed serial name.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.input.ControllerPreset")
enum class ControllerPreset { GENERIC, XBOX, SWITCH_PRO, DUALSHOCK, DUALSENSE, CUSTOM }
