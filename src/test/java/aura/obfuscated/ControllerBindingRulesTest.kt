/*
 * Exercises the binding store from app.appSettings directly, with no page composed, and reads
 * every result back through holder.state.value. The tests cover setBinding swapping a taken key,
 * addSetting refusing an empty game-menu input, and KeyCaptureController ignoring a press already
 * under way. They also cover preset detection from a device's vendor and product ids, and how a
 * chosen preset overrides detection until useAutomatic.
 */
package aura.obfuscated

import android.view.InputDevice
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules controller bindings rest on: keys stay one-to-one, a capture needs a whole press, presets follow the device. */
@RunWith(RobolectricTestRunner::class)
class ControllerBindingRulesTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val holder = app.appSettings

    /**
     * Builds a gamepad key event for device 5 with no repeat count, meta state, scan code or
     * flags; only the action and key code vary.
     */
    private fun key(action: Int, code: Int) = KeyEvent(0, 0, action, code, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD)

    @Test
    fun bindingAKeyInUseSwapsTheTwoActions() {
        // Giving CONFIRM the B key that BACK holds moves CONFIRM's previous key, A, over to BACK,
        // so no key ends up bound twice.
        holder.setBinding(ControllerAction.CONFIRM, KeyEvent.KEYCODE_BUTTON_B)
        val custom = holder.state.value.saved.custom
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, custom[ControllerAction.CONFIRM])
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, custom[ControllerAction.BACK])
        // A game-menu input with neither key code nor scan code is refused and nothing is saved.
        val pad = ControllerDeviceInfo(5, "Pad", 1, 2, "d")
        assertThrows(IllegalArgumentException::class.java) { holder.addSetting(GameMenuInput(pad, 0, 0)) }
        assertTrue(ConsoleStateHolder.getInstance(app).state.value.saved.gameMenuBindings.isEmpty())
    }

    @Test
    fun captureTakesOnlyAPressThatStartsAfterIt() {
        val capture = KeyCaptureController(holder)
        val captured = mutableListOf<Int>()
        // X goes down before capture starts, so its release must not count; a capture needs both
        // the down and the up to arrive after startCapture.
        capture.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        capture.startCapture(this) { captured += it }
        capture.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X))
        assertEquals(emptyList<Int>(), captured)
        assertTrue(capture.capturing.value)
        capture.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y))
        capture.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y))
        assertEquals(listOf(KeyEvent.KEYCODE_BUTTON_Y), captured)
    }

    @Test
    fun presetIsDetectedPerDeviceUntilChosen() {
        // The device with vendor 1356 and product 3302 is detected as DUALSENSE while no preset
        // has been chosen.
        holder.setGames(listOf(ControllerDeviceInfo(9, "Wireless Controller", 1356, 3302, "ds5")))
        assertEquals(ControllerPreset.DUALSENSE, holder.state.value.activeSettings.preset)
        holder.setFilterMode(ControllerPreset.XBOX)
        assertEquals(ControllerPreset.XBOX, holder.state.value.activeSettings.preset)
        // Choosing a preset stores a profile for the active device; useAutomatic drops it and
        // detection applies again.
        assertTrue(holder.state.value.hasProfileForActive)
        holder.useAutomatic()
        assertEquals(ControllerPreset.DUALSENSE, holder.state.value.activeSettings.preset)
    }
}
