/*
 * Turns a controller key event into a GameMenuBinding and cuts the device name to 256 characters.
 */
package aura.obfuscated

data class GameMenuInput(
    val device: ControllerDeviceInfo,
    val keyCode: Int,
    val scanCode: Int
) {
    fun toKeyInput(): GameMenuBinding {
        return GameMenuBinding(
            deviceName = device.name.take(256),
            keyCode = keyCode,
            scanCode = scanCode
        )
    }
}
