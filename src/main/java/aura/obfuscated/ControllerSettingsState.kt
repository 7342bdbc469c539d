/*
 * Keeps the saved controller configuration and the connected devices, and picks the preset for a
 * device. A saved override for that device comes first, then the detected type, then the default
 * preset. Only the preset changes; every other saved field is kept.
 */
package aura.obfuscated

data class ControllerSettingsState(
    val saved: ControllerConfiguration = ControllerConfiguration(),
    val devices: List<ControllerDeviceInfo> = emptyList(),
    val activeDeviceId: Int? = null,
) {

    val activeDevice: ControllerDeviceInfo?
        get() = devices.firstOrNull { it.id == activeDeviceId }

    val hasProfileForActive: Boolean
        get() = activeDevice?.summarize() in saved.deviceOverrides

    val activeSettings: ControllerConfiguration
        get() = resolveSettings(activeDeviceId)

    fun resolveSettings(activeId: Int?): ControllerConfiguration {
        // An unknown or null id falls back to the active device.
        val device = devices.firstOrNull { it.id == activeId } ?: activeDevice
        val template = if (device != null) {
            saved.deviceOverrides[device.summarize()]
                ?: ControllerTypeDetector.classify(device)
                ?: saved.preset
        } else {
            saved.preset
        }
        return saved.copy(preset = template)
    }
}
