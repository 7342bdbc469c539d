/*
 * Keeps controller settings in a StateFlow. The saved configuration is decoded from read() when
 * the holder is built, while the device list and active device live only in memory. Each settings
 * change builds a new ControllerConfiguration and passes it to saveConfiguration, which hands the
 * encoded text to onSave and then publishes it. Preset changes go through withMode, so they depend
 * on which device setGames or selectGame last made active.
 */
package aura.obfuscated

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConsoleStateHolder(
    read: () -> String?,
    private val onSave: (String) -> Unit
) {
    /**
     * Stored text is decoded only here; later changes to it are not read back.
     */
    private val mutableState = MutableStateFlow(
        ControllerSettingsState(saved = ProfileSerializer.decode(read()))
    )

    val state: StateFlow<ControllerSettingsState> = mutableState.asStateFlow()

    fun setGames(list: List<ControllerDeviceInfo>) {
        val current = state.value
        // A newly connected device wins, then the still-present active one, then the first in the list.
        val insertedId = list.firstOrNull { candidate ->
            current.devices.none { it.id == candidate.id }
        }?.id
        // Example: devices are [1, 2] with 2 active, and the new list is [1]. No id is new and 2
        // is gone, so 1 becomes active. An empty list leaves no active device.
        val currentId = current.activeDeviceId.takeIf { id -> list.any { it.id == id } }
        mutableState.value = current.copy(
            devices = list,
            activeDeviceId = insertedId ?: currentId ?: list.firstOrNull()?.id
        )
    }

    fun selectGame(id: Int) {
        if (state.value.activeDeviceId == id) return
        // Ids not in the current device list are ignored.
        if (state.value.devices.any { it.id == id }) {
            mutableState.value = state.value.copy(activeDeviceId = id)
        }
    }

    fun setFilterMode(preset: ControllerPreset) = saveConfiguration(withMode(state.value.saved, preset))

    /**
     * Restores the custom mapping to KeyMapConfig.keyMap and switches to the custom preset.
     */
    fun resetCustom() = saveConfiguration(withMode(state.value.saved.copy(custom = KeyMapConfig.keyMap), ControllerPreset.CUSTOM))

    fun setBinding(action: ControllerAction, keyCode: Int) {
        val saved = state.value.saved
        saveConfiguration(withMode(saved.copy(custom = KeyMapConfig.remapKey(saved.custom, action, keyCode)), ControllerPreset.CUSTOM))
    }

    fun addSetting(input: GameMenuInput) {
        val keyInput = input.toKeyInput()
        // Invalid input or a descriptor over 1024 characters throws IllegalArgumentException, and
        // nothing is saved.
        require(keyInput.isValid() && input.device.descriptor.length <= 1024)
        val current = state.value.saved
        // A second binding for the same key replaces the first. The key is the device's descriptor, which InputRemapper reads.
        saveConfiguration(current.copy(gameMenuBindings = current.gameMenuBindings + (input.device.descriptor to keyInput)))
    }

    fun resetGameMenu() = saveConfiguration(state.value.saved.copy(gameMenuBindings = emptyMap()))

    fun useAutomatic() {
        val saved = state.value.saved
        val deviceKey: String = state.value.activeDevice?.summarize().orEmpty()
        // Switches to the generic preset and drops the active device's override instead of storing
        // a new one.
        saveConfiguration(saved.copy(preset = ControllerPreset.GENERIC, deviceOverrides = saved.deviceOverrides - deviceKey))
    }

    /**
     * Sets the global preset and, when a device is active, also records that preset as the
     * device's override under its summarize() key.
     */
    fun withMode(config: ControllerConfiguration, preset: ControllerPreset): ControllerConfiguration {
        val device: ControllerDeviceInfo? = state.value.activeDevice
        val overrides: Map<String, ControllerPreset> = if (device == null) config.deviceOverrides else config.deviceOverrides + (device.summarize() to preset)
        return config.copy(preset = preset, deviceOverrides = overrides)
    }

    fun saveConfiguration(config: ControllerConfiguration) {
        // onSave runs first, so if it throws, the published state keeps the old configuration.
        onSave(ProfileSerializer.encode(config))
        mutableState.value = state.value.copy(saved = config)
    }

    companion object {
        /**
         * Each call builds a new holder over the same private preferences, which keep the encoded
         * text under a single key.
         */
        fun getInstance(context: Context): ConsoleStateHolder {
            val prefs = context.getSharedPreferences("aura_controller_settings", Context.MODE_PRIVATE)
            return ConsoleStateHolder(
                read = { prefs.getString("configuration", null) },
                onSave = { value ->
                    prefs.edit { putString("configuration", value) }
                }
            )
        }
    }
}
