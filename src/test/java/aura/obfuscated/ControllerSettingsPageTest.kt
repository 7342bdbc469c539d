package aura.obfuscated

import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputDevice

/** J19 controller bindings: capture a button for an action, reset, learn the game-menu button; all saved. */
@RunWith(RobolectricTestRunner::class)
class ControllerSettingsPageTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val capture = KeyCaptureController(app.appSettings)

    private fun page(kind: SettingsSection, argument: String = "") = SettingsScreen { viewModel ->
        CompositionLocalProvider(KeyEvents.LocalInputState provides capture) {
            ControllerSettingsPage(viewModel, SettingsDestination(kind, argument), onBack = {}, onNavigate = { _, _ -> })
        }
    }

    private fun press(keyCode: Int, scanCode: Int = 0, device: InputDevice? = null) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
        val event = KeyEvent(0, 0, it, keyCode, 0, 0, device?.id ?: 7, scanCode, 0, InputDevice.SOURCE_GAMEPAD)
        shadowOf(event).setDevice(device)
        capture.onKeyEvent(event)
    }

    private fun saved() = ConsoleStateHolder.getInstance(app).state.value.saved

    @Test
    fun bindResetAndGameMenuButtonAreSaved() {
        page(SettingsSection.CONTROLLER_BINDING, "CONFIRM").click(app.getString(R.string.aura_controller_press_to_bind))
        assertTrue(capture.capturing.value)
        press(KeyEvent.KEYCODE_BUTTON_X)
        assertEquals(ControllerPreset.CUSTOM, saved().preset)
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, saved().custom[ControllerAction.CONFIRM])

        val custom = page(SettingsSection.CONTROLLER_CUSTOM)
        assertTrue("${app.getString(R.string.aura_confirm)} · X" in custom.texts())
        custom.click(app.getString(R.string.aura_controller_reset_custom))
        assertEquals(KeyMapConfig.keyMap, saved().custom)

        // The menu button is learned from a real (non-virtual) device.
        val pad = ShadowInputDevice.makeInputDeviceNamed("Backbone One")
        val menu = page(SettingsSection.CONTROLLER_GAME_MENU)
        menu.click(app.getString(R.string.aura_controller_menu_learn))
        press(KeyEvent.KEYCODE_BUTTON_SELECT, 314, pad)
        assertEquals(listOf(GameMenuBinding("Backbone One", KeyEvent.KEYCODE_BUTTON_SELECT, 314)), saved().gameMenuBindings.values.toList())
        val learned = app.getString(R.string.aura_controller_menu_learned, "Backbone One",
            KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_SELECT).removePrefix("KEYCODE_"), 314)
        assertTrue(learned in menu.texts())
        menu.click(app.getString(R.string.aura_controller_menu_default))
        assertEquals(emptyMap<String, GameMenuBinding>(), saved().gameMenuBindings)
    }
}
