/*
 * Holds a serializable key binding; matching compares only the key and scan codes with an input,
 * ignoring the device name, and validity checks limits before the companion's key rule.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.input.GameMenuBinding")
data class GameMenuBinding(
    val deviceName: String,
    val keyCode: Int,
    val scanCode: Int,
) {
    fun matches(input: GameMenuInput): Boolean =
        keyCode == input.keyCode && scanCode == input.scanCode

    /**
     * The name may have at most 256 characters and the scan code must be 0..65535, so key code 0
     * with scan code 0 fails.
     */
    fun isValid(): Boolean =
        deviceName.length <= 256 &&
            scanCode in 0 until 65536 &&
            isAllowedKey(keyCode, scanCode)

    companion object {
        // Key code 0 is only accepted when a scan code identifies the key.
        fun isAllowedKey(keyCode: Int, scanCode: Int): Boolean =
            when {
                keyCode in KeyMapConfig.systemKeys -> true
                keyCode == 130 -> true
                keyCode == 120 -> true
                keyCode == 0 -> scanCode > 0
                else -> false
            }
    }
}
