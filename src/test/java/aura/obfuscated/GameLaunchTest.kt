package aura.obfuscated

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import dev.aura.console.R
import dev.aura.console.runtime.GameActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** J12: the console starts GameActivity with the game's container and exe; a second game is refused; the same game resumes. */
@RunWith(RobolectricTestRunner::class)
class GameLaunchTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()

    @Test
    fun launchStartsTheGameBlocksAnotherAndResumes() {
        val alpha = app.importGame("Alpha")
        val beta = app.importGame("Beta")
        val (screen, launcher) = launcherScreen(app)

        val intent = screen.launch(launcher, alpha)
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        assertEquals(alpha.id, intent.getIntExtra("aura_game_id", 0))
        assertTrue(intent.getStringExtra("exec_path").orEmpty().endsWith("Alpha.exe"))
        Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        assertEquals(alpha.id, app.wineController.sessionManager.state.value?.gameId)

        launcher.launch(beta)
        screen.await { screen.viewModel.launchError.value != null }
        assertEquals(app.getString(R.string.aura_another_game_running), screen.viewModel.launchError.value)

        assertTrue(screen.launch(launcher, alpha).getBooleanExtra("aura_resume_only", false))
    }
}

/** Imports the folder [name] holding [name].exe through the local library. */
fun AuraApplication.importGame(name: String): Game {
    val folder = File(cacheDir, "picked-$name/$name").apply { mkdirs() }
    File(folder, "$name.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
    val before = downloadManager.localLibrary.games().value
    runBlocking { downloadManager.localLibrary.importGame(Uri.fromFile(folder.parentFile)) }
    return (downloadManager.localLibrary.games().value - before.toSet()).single()
}

/** The console's game launcher on a screen, with the runtime set up on an arm64 device. */
internal fun launcherScreen(app: AuraApplication): Pair<SettingsScreen, GameLauncher> {
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    runBlocking { app.wineController.initializeRuntime() }
    lateinit var launcher: GameLauncher
    val screen = SettingsScreen { launcher = rememberGameLauncher(it); launcher.Overlays() }
    return screen to launcher
}

/** Launches [game] and returns the intent the launcher starts GameActivity with. */
internal fun SettingsScreen.launch(launcher: GameLauncher, game: Game): Intent {
    launcher.launch(game)
    val started = shadowOf(activity)
    await { started.peekNextStartedActivity() != null }
    return started.nextStartedActivity
}
