/*
 * Drives the keyboard/mouse settings pages against the application's input config store. Each
 * section gets its own screen, built by page(). Choices made on one page are read back from the
 * store and from the texts of other pages, so the test shows that the pages share the one saved
 * state.
 */
package aura.obfuscated

import androidx.test.core.app.ApplicationProvider
import com.winlator.inputcontrols.Binding
import dev.aura.console.AuraApplication
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keyboard/mouse emulation: mode, a per-mode binding, pointer speed and auto mode chosen on the pages are saved. */
@RunWith(RobolectricTestRunner::class)
class KeyboardMouseSettingsPageTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val store = app.inputConfig

    /**
     * onOpen ignores navigation, so every section is reached by building a new screen with the
     * Xbox preset.
     */
    private fun page(kind: SettingsSection, argument: String = "") = SettingsScreen {
        KeyboardMouseSettingsPage(store, SettingsDestination(kind, argument), ControllerPreset.XBOX, onBack = {}, onOpen = { _, _ -> })
    }

    @Test
    fun modeBindingSpeedAndAutoModeAreSaved() {
        val root = page(SettingsSection.CONTROLLER_KEYBOARD_MOUSE)
        root.click(app.getString(R.string.aura_kbm_game))
        // After this click the saved autoMode is false.
        root.click(app.getString(R.string.aura_kbm_auto))
        page(SettingsSection.KEYBOARD_MOUSE_SPEED).click("1.50×")
        page(SettingsSection.KEYBOARD_MOUSE_BINDING_GAME, "A").click("KEY_Q")

        val saved = InputConfigStore.getInstance(app).state.value
        assertEquals(KeyboardMouseMode.GAME, saved.mode)
        assertEquals(false, saved.autoMode)
        // The 1.50× choice is stored as 1.5.
        assertEquals(1.5f, saved.speed)
        // Only the changed key is stored; built-in bindings are not copied into the saved map.
        assertEquals(mapOf("A" to "KEY_Q"), saved.gameBindings)
        // Only the game table changed; menu mode keeps its built-in A.
        assertEquals(Binding.KEY_Q, saved.bindingsByKey(KeyboardMouseMode.GAME)[BindingKey.A])
        assertEquals(Binding.MOUSE_LEFT_BUTTON, saved.bindingsByKey(KeyboardMouseMode.MENU)[BindingKey.A])

        val game = page(SettingsSection.KEYBOARD_MOUSE_GAME).texts()
        assertTrue("A · KEY_Q" in game)
        // The root screen is still composed and shows the new speed in its row.
        assertTrue("${app.getString(R.string.aura_kbm_speed)} · 1.50×" in root.texts())
    }
}
