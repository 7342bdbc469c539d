/*
 * Drives the vibration settings pages and checks the values GamepadVibrationSettings reads back
 * from the shared preferences. The main page turns vibration off and on again. Separate page
 * instances for the strength and output sections pick 50% and the phone. The main page's test
 * button must then vibrate the phone's default vibrator.
 */
package aura.obfuscated

import android.os.Vibrator
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import com.winlator.inputcontrols.GamepadVibrationSettings
import com.winlator.inputcontrols.VibrationOutput
import dev.aura.console.AuraApplication
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Vibration: on/off, strength and output are saved; the test rumble plays on the chosen output. */
@RunWith(RobolectricTestRunner::class)
class VibrationSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    private val preferences = GamepadVibrationSettings.preferences(app)

    /**
     * Each call builds a new screen for its section, so the main page and the sub-pages share only
     * the saved preferences.
     */
    private fun page(section: SettingsSection) = SettingsScreen { VibrationSettingsPage(it, section, onBack = {}, onOpen = {}) }

    @Test
    fun switchStrengthOutputAndTestRumble() {
        val main = page(SettingsSection.VIBRATION)
        main.click(app.getString(R.string.aura_game_vibration))
        // One click turns vibration off, so it starts enabled; the second click turns it back on.
        assertFalse(GamepadVibrationSettings.read(preferences).enabled)
        main.click(app.getString(R.string.aura_game_vibration))

        page(SettingsSection.VIBRATION_STRENGTH).click("50%")
        page(SettingsSection.VIBRATION_OUTPUT).click(app.getString(R.string.aura_vibration_phone))
        val saved = GamepadVibrationSettings.read(preferences)
        assertEquals(Triple(true, 50, VibrationOutput.PHONE), Triple(saved.enabled, saved.strength, saved.output))
        assertTrue(app.getString(R.string.aura_vibration_strength) + " · 50%" in main.texts())

        main.click(app.getString(R.string.aura_vibration_test))
        val phone = app.getSystemService(VibratorManager::class.java).defaultVibrator
        // The test rumble lasts 300 ms on the phone vibrator.
        assertEquals(300L, shadowOf(phone as Vibrator).milliseconds)
        assertFalse(app.getString(R.string.aura_vibration_test_failed) in main.texts())
    }
}
