/*
 * Shows SettingsRouter in a SettingsScreen whose route is Compose state, so the test can set a
 * destination and the router's callbacks can replace it. The open helper steps through the page
 * fade and clicks once a text starting with the label shows. One test switches stability and
 * startup debug on, then checks that a new RuntimeController and RuntimeDiagnostics read both
 * back. The other walks the appearance, sound and language pages and checks the stored preferences
 * and the per-app language, switching Robolectric qualifiers to see the language take effect.
 */
package aura.obfuscated

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import com.winlator.core.RuntimeDiagnostics
import dev.aura.console.AuraApplication
import dev.aura.console.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings tree as the console shows it: the root page, the router's pages and their settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsRouterTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()
    /**
     * Both the router's navigation callback and its close callback write this state; close resets
     * it to the root.
     */
    private var route by mutableStateOf(SettingsDestination())
    /**
     * Lazy, so the screen is built on first use, after a test has set its starting route.
     */
    private val screen by lazy { SettingsScreen { vm -> SettingsRouter(vm, route, { route = it }) { route = SettingsDestination() } } }

    /**
     * Resolves string resources in the application's current locale, formatting with args.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    // Pages change through a short fade: the clock moves on until the next page's row shows.
    private fun open(text: String) {
        screen.await {
            // Sends state writes made outside composition, such as route assignments, so
            // recomposition is scheduled.
            Snapshot.sendApplyNotifications()
            // Advances the looper clock by 20 ms on each pass until the incoming page's row shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            screen.texts().any { it.startsWith(text) }
        }
        screen.click(text)
    }

    @Test
    fun stabilityAndStartupDebugAreSavedForTheNextLaunch() {
        // Starts on the stability page, reached through the advanced section.
        route = SettingsDestination().navigateTo(SettingsSection.ADVANCED).navigateTo(SettingsSection.STABILITY)
        open(text(R.string.aura_on))
        assertTrue(app.wineController.stabilityMode.value)
        // A second screen shows the debug page, a sibling of stability under the advanced page
        // (route.parent).
        val debug = SettingsScreen { SettingsRouter(it, route.parent.navigateTo(SettingsSection.DEBUG), {}) {} }
        debug.await { debug.texts().any { it.startsWith(text(R.string.aura_debug_mode)) } }
        debug.click(text(R.string.aura_on))
        assertTrue(app.wineController.startupDebugMode.value)
        // A new controller, as the next start builds it, reads both back.
        val next = RuntimeController(app, app.downloadManager)
        assertTrue(next.stabilityMode.value)
        assertTrue(next.startupDebugMode.value)
        // Diagnostics follow the saved startup debug setting.
        assertTrue(RuntimeDiagnostics.enabled(app))
    }

    @Test
    fun appearanceSoundAndLanguage() {
        // Signed out, the root offers no Steam account page.
        screen.await { screen.texts().any { it.startsWith(text(R.string.aura_appearance)) } }
        // The account settings row is absent while no Steam session exists.
        assertFalse(screen.texts().any { it.startsWith(text(R.string.aura_steam_account_settings)) })
        open(text(R.string.aura_appearance))
        open(text(R.string.aura_appearance_dark))
        // Choosing dark keeps the route on the appearance page.
        assertEquals(SettingsSection.APPEARANCE, route.page)
        // Reads the theme from the default preferences file (package name plus "_preferences"); -1
        // stands in for a missing key.
        assertEquals(ThemeMode.DARK, ThemeMode.fromValue(app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).getInt(THEME_PREF_KEY, -1)))
        // Back to the root, where the sound and language rows are.
        route = route.parent
        open(text(R.string.aura_sound))
        open(text(R.string.aura_app_sound_effects))
        assertFalse(SoundSettings.isSoundEnabled(SoundSettings.getPreferences(app)))
        route = route.parent
        // Literal English labels, since the resources still use the English qualifier at this
        // point.
        open("Language")
        open("中文")
        assertEquals(AppLanguage.CHINESE, AppLanguage.fromContext(app))
        // The system applies the per-app language to the resources; a new screen shows it.
        RuntimeEnvironment.setQualifiers("zh")
        // A new screen, because the one already shown keeps the resources it was built with.
        val chinese = SettingsScreen { LanguageSettingsPage {} }
        // The screen's texts are the failure message, so a miss shows what was on screen.
        assertTrue(chinese.texts().toString(), "语言" in chinese.texts())
        chinese.click("English")
        assertEquals(AppLanguage.ENGLISH, AppLanguage.fromContext(app))
        // Restores English so the final check, and later tests in this process, see English
        // resources.
        RuntimeEnvironment.setQualifiers("en")
        assertTrue("Language" in SettingsScreen { LanguageSettingsPage {} }.texts())
    }
}
