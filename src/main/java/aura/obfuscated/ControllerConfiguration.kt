/*
 * Holds a serializable controller setup whose preset decides which action-to-int key map applies;
 * missing fields fall back to the declared defaults.
 */
package aura.obfuscated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dev.aura.console.input.ControllerConfiguration")
data class ControllerConfiguration(
    val preset: ControllerPreset = ControllerPreset.GENERIC,
    val custom: Map<ControllerAction, Int> = KeyMapConfig.keyMap,
    val deviceOverrides: Map<String, ControllerPreset> = emptyMap(),
    val gameMenuBindings: Map<String, GameMenuBinding> = emptyMap(),
) {
    /**
     * The custom map is used only under the CUSTOM preset; any other preset, even the default
     * GENERIC, gets KeyMapConfig.keyMapFor(preset) instead.
     */
    fun effectiveCustom(): Map<ControllerAction, Int> =
        if (preset == ControllerPreset.CUSTOM) custom else KeyMapConfig.keyMapFor(preset)
}
