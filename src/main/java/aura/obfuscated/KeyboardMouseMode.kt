/*
 * A serializable set of four keyboard-and-mouse input modes, stored under a fixed serial name.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.input.KeyboardMouseMode")
enum class KeyboardMouseMode {
    OFF,
    MENU,
    GAME,
    HYBRID;
}
