/*
 * Drives the games management pages for one imported game and checks that its choices reach a
 * prepared launch. The test opens the game, picks a 60 FPS limit and then a 1920×1080 resolution,
 * readies the runtime and prepares the launch. The qualifiers give 1280x800 dp at xhdpi, so the
 * display is 2560x1600. The launch intent then carries 1808x1130, which keeps the display's 1.6
 * aspect (1808/1130). The diagnostics keep the size that was picked.
 */
package aura.obfuscated

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** A game's options chosen in games management are saved for that game and go into its launch;
 *  its resolution is fitted to the display (2560x1600 here): the display's aspect kept, never larger. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class GamesManagementTest {
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xhdpi")
    fun optionsSavedPerGameReachTheLaunch() {
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        val picked = File(app.cacheDir, "picked/Alpha").apply { mkdirs() }
        File(picked, "alpha.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        runBlocking { app.downloadManager.localLibrary.importGame(Uri.fromFile(picked.parentFile)) }
        // Navigation lives in Compose state, so the page recomposes both when its onOpen callback
        // sets a destination and when the test sets one directly.
        var destination by mutableStateOf(SettingsDestination(SettingsSection.GAMES_MANAGEMENT))
        val screen = SettingsScreen { viewModel ->
            GamesManagementPage(viewModel, destination, onBack = {}) { page, argument -> destination = SettingsDestination(page, argument) }
        }
        // The view model's list fills after the import, so the test waits before taking its single
        // game.
        screen.await { screen.viewModel.filteredGames.value.isNotEmpty() }
        val game = screen.viewModel.filteredGames.value.single()
        screen.click(game.name)
        assertEquals(SettingsDestination(SettingsSection.GAME_OPTIONS, game.id.toString()), destination)
        screen.click("Frame rate limit")
        screen.click("60 FPS")
        // The frame rate is saved per game id as soon as it is picked, before any launch.
        assertEquals(60, app.wineController.envHelper.load(game.id).frameRate)
        // The resolution page is opened by setting the destination, not by clicking through.
        destination = SettingsDestination(SettingsSection.GAME_RESOLUTION, game.id.toString())
        screen.click("1920×1080")

        // A launch needs the runtime ready, as the console prepares it at start.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        runBlocking { app.wineController.initializeRuntime() }
        assertTrue(app.wineController.progress.value.toString(), app.wineController.progress.value.ready)
        val launch = app.wineController.prepareLaunch(game, game.executablePath, startupDebug = false)
        assertEquals(60, launch.intent.getIntExtra("aura_frame_rate", 0))
        // The picked 1920x1080 reaches the intent fitted to the 2560x1600 display.
        assertEquals("1808x1130", launch.intent.getStringExtra("aura_screen_size"))
        // Diagnostics record the requested size and frame rate; stability was never set, so it
        // reads inherit.
        assertTrue(launch.diagnostics, "PER_GAME_OPTIONS_V1 stability=inherit; screen=1920x1080; fps=60;" in launch.diagnostics)
    }
}
