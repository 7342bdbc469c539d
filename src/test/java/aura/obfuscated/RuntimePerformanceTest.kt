/*
 * Drives the runtime performance settings page inside a SettingsScreen, clicking rows by their
 * visible label. It then checks both a freshly built RuntimeTuningStore and the extras that the
 * shortcut helper writes into an Intent. The shown section is Compose state that the page's
 * navigation callback replaces, so moving into the compiler threads subpage and back happens as it
 * would for a user. Finally, resetting must bring the helper's options back to
 * RuntimeTuningOptions defaults.
 */
package aura.obfuscated

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.winlator.core.RuntimeTuningOptions
import dev.aura.console.AuraApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Translation cache, statistics, guest logs and compiler threads set on the page become launch extras and are kept. */
@RunWith(RobolectricTestRunner::class)
class RuntimePerformanceTest {
    @Test
    fun choicesBecomeLaunchExtras() {
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        // Held in Compose state so that assigning it recomposes the page with the new section.
        var section by mutableStateOf(SettingsSection.PERFORMANCE)
        // The callback's argument is unwrapped with !!, so a null section would throw here.
        val screen = SettingsScreen { RuntimePerformanceSettingsPage(it, section, onBack = {}) { next -> section = next!! } }
        // Each "· Off" row toggles its option on when clicked; the expected options below have
        // codeCache and detailedLogs true, while statistics stay false.
        screen.click("Translation cache · Off")
        screen.click("Detailed guest logs · Off")
        screen.click("Compiler threads")
        assertEquals(SettingsSection.COMPILER_THREADS, section)
        screen.click("4")
        // Going back to the performance section makes the toggled rows visible again; the await
        // waits until the cache row reads On.
        section = SettingsSection.PERFORMANCE
        screen.await { "Translation cache · On" in screen.texts() }

        // Matches the two toggles, the thread choice of 4, and statistics left off.
        val expected = RuntimeTuningOptions(codeCache = true, compilerThreads = 4, translationStats = false, detailedLogs = true)
        assertEquals(expected, RuntimeTuningStore(app).options.value)
        val intent = Intent()
        // The get calls below use defaults opposite to the expected values, so a missing extra
        // fails the assertion.
        app.wineController.shortcutHelper.applyToIntent(intent)
        assertEquals(true, intent.getBooleanExtra("aura_fex_code_cache", false))
        assertEquals(4, intent.getIntExtra("aura_shader_threads", 0))
        assertEquals(false, intent.getBooleanExtra("aura_fex_statistics", true))
        assertEquals(true, intent.getBooleanExtra("aura_detailed_guest_logs", false))

        screen.click("Reset to defaults")
        assertEquals(RuntimeTuningOptions(), app.wineController.shortcutHelper.options.value)
    }
}
