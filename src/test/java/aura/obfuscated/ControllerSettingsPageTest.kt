package aura.obfuscated

import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import dev.aura.console.R
import dev.aura.console.idleUntil
import dev.aura.console.startProgram
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Controller bindings, in the console: capture a button for an action, reset, learn the game-menu button; all saved. */
@RunWith(RobolectricTestRunner::class)
class ControllerSettingsPageTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val activity by lazy { startProgram() }

    private fun open(vararg texts: Int) = texts.map(app::getString).forEach { text ->
        idleUntil(activity) { shown -> shown.any { it.startsWith(text) } }
        click(activity.window.decorView, text = text)
    }

    // A pad press goes in through the activity's key dispatch.
    private fun press(keyCode: Int, scanCode: Int = 0, device: InputDevice? = null) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
        val event = KeyEvent(0, 0, it, keyCode, 0, 0, device?.id ?: 7, scanCode, 0, InputDevice.SOURCE_GAMEPAD)
        shadowOf(event).setDevice(device)
        activity.dispatchKeyEvent(event)
    }

    private fun saved() = ConsoleStateHolder.getInstance(app).state.value.saved

    // A landscape console screen shows the controller page's custom row.
    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun bindResetAndGameMenuButtonAreSaved() {
        steamStandIn("""{"accounts":[{"name":"alice","password":"secret","guard":"none","id":9}]}""")
        open(R.string.aura_steam_library)
        idleUntil(activity) { app.getString(R.string.aura_sign_in_with_steam_qr_code) in it }
        ViewModelProvider(activity)[GameDownloadViewModel::class.java].saveCredentials("alice", "secret")
        open(R.string.aura_settings, R.string.aura_controller, R.string.aura_controller_custom, R.string.aura_confirm, R.string.aura_controller_press_to_bind)
        press(KeyEvent.KEYCODE_BUTTON_X)
        assertEquals(ControllerPreset.CUSTOM, saved().preset)
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, saved().custom[ControllerAction.CONFIRM])

        idleUntil(activity) { "${app.getString(R.string.aura_confirm)} · X" in it }
        open(R.string.aura_controller_reset_custom)
        assertEquals(KeyMapConfig.keyMap, saved().custom)

        // The menu button is learned from a real (non-virtual) device, kept under its descriptor.
        open(R.string.aura_settings, R.string.aura_controller, R.string.aura_controller_game_menu, R.string.aura_controller_menu_learn)
        press(KeyEvent.KEYCODE_BUTTON_SELECT, 314, InputDevice.Builder().setName("Backbone One").setDescriptor("backbone").build())
        assertEquals(listOf(GameMenuBinding("Backbone One", KeyEvent.KEYCODE_BUTTON_SELECT, 314)), saved().gameMenuBindings.values.toList())
        val learned = app.getString(R.string.aura_controller_menu_learned, "Backbone One",
            KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_SELECT).removePrefix("KEYCODE_"), 314)
        idleUntil(activity) { learned in it }
        open(R.string.aura_controller_menu_default)
        assertEquals(emptyMap<String, GameMenuBinding>(), saved().gameMenuBindings)

        // A pad plugged in is seen on its first press; its B goes back to the controller page, which names it and its layout.
        val pad = InputDevice.Builder().setId(5).setName("DualSense Wireless Controller").setVendorId(1356).setProductId(3302)
            .setSources(InputDevice.SOURCE_GAMEPAD).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(pad)
        press(KeyEvent.KEYCODE_BUTTON_B, device = pad)
        idleUntil(activity) { app.getString(R.string.aura_controller_current_device, pad.name) in it && app.getString(R.string.aura_controller_detected_profile, "DualSense") in it }
        // Two more Backs leave settings for home. The tabs run messages, home, library, settings, account:
        // L1 steps left to the messages, L1 again wraps round to the account, R1 wraps back to the messages.
        press(KeyEvent.KEYCODE_BUTTON_B, device = pad)
        idleUntil(activity) { app.getString(R.string.aura_games_management) in it }
        press(KeyEvent.KEYCODE_BUTTON_B, device = pad)
        idleUntil(activity) { app.getString(R.string.aura_games_management) !in it }
        press(KeyEvent.KEYCODE_BUTTON_L1, device = pad)
        idleUntil(activity) { app.getString(R.string.aura_no_notifications) in it }
        press(KeyEvent.KEYCODE_BUTTON_L1, device = pad)
        idleUntil(activity) { app.getString(R.string.aura_copy_steamid) in it }
        press(KeyEvent.KEYCODE_BUTTON_R1, device = pad)
        idleUntil(activity) { app.getString(R.string.aura_no_notifications) in it }
    }
}
