package aura.obfuscated

import android.content.Intent
import android.net.Uri
import com.winlator.container.ContainerManager
import com.winlator.container.GraphicsDrivers
import androidx.test.core.app.ApplicationProvider
import com.winlator.core.PerGameOptions
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import dev.aura.console.R
import dev.aura.console.runtime.GameActivity
import dev.aura.console.runtime.DependencyKind
import dev.aura.console.steam.SteamDownloads
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The console starts GameActivity with the game's container and exe, under the stability switch; a second game
 * is refused, in the console's dialog; the same game resumes.
 */
@RunWith(RobolectricTestRunner::class)
class GameLaunchTest {
    private val app = ApplicationProvider.getApplicationContext<AuraApplication>()

    @Test
    fun launchStartsTheGameBlocksAnotherAndResumes() {
        val alpha = app.importGame("Alpha")
        val beta = app.importGame("Beta")
        val (screen, launcher) = launcherScreen(app)
        app.wineController.setStabilityMode(true)

        val intent = screen.launch(launcher, alpha)
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        assertEquals(alpha.id, intent.getIntExtra("aura_game_id", 0))
        assertTrue(intent.getStringExtra("exec_path").orEmpty().endsWith("Alpha.exe"))
        // A plain imported game is no installed container: the switches apply to it.
        assertTrue(intent.getBooleanExtra("aura_stability_mode", false))
        assertFalse(intent.getBooleanExtra("aura_startup_debug", true))
        Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        assertEquals(alpha.id, app.wineController.sessionManager.state.value?.gameId)

        launcher.launch(beta)
        screen.await { app.getString(R.string.aura_another_game_running) in screen.texts() }
        assertTrue(app.getString(R.string.aura_the_game_could_not_start) in screen.texts())
        screen.click(app.getString(R.string.aura_got_it))
        assertEquals(null, screen.viewModel.launchError.value)

        assertTrue(screen.launch(launcher, alpha).getBooleanExtra("aura_resume_only", false))
    }

    /** The runtime's start renames a legacy "Aurora" game container and moves its old preset to the device's
     *  driver, once: a preset set again afterwards is kept. */
    @Test
    fun legacyContainerGetsTheRuntimeDefaultsOnce() {
        val legacy = ContainerManager(app).createContainer(
            app.wineController.createGameJson("Aurora", "D:/games").put("graphicsDriver", "vortek,gladio").put("box64Preset", "PERFORMANCE"),
        )!!
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        runBlocking { app.wineController.initializeRuntime() }
        val container = ContainerManager(app).getContainerById(legacy.id)!!
        assertEquals(listOf("Aura", GraphicsDrivers.getDefaultDriver(app), "CONSERVATIVE"), listOf(container.name, container.graphicsDriver, container.box64Preset))
        container.graphicsDriver = "vortek,gladio"
        container.saveData()
        runBlocking { app.wineController.initializeRuntime() }
        assertEquals("vortek,gladio", ContainerManager(app).getContainerById(legacy.id)!!.graphicsDriver)
    }

    /** A game whose executable is gone offers its .exe files; the one picked is saved and launched. */
    @Test
    fun missingExecutableIsChosenSavedAndLaunched() {
        val game = app.importGame("Gamma")
        val folder = app.downloadManager.localLibrary.gameDirectory(game.id)
        File(folder, game.executablePath).delete()
        File(folder, "bin").mkdirs()
        File(folder, "bin/Game.exe").writeBytes(byteArrayOf(0x4d, 0x5a))
        val (screen, launcher) = launcherScreen(app)

        launcher.launch(game)
        screen.await { "bin/Game.exe" in screen.texts() }
        assertTrue(app.getString(R.string.aura_choose_an_executable) in screen.texts())
        screen.click("bin/Game.exe")
        val started = shadowOf(screen.activity)
        screen.await { started.peekNextStartedActivity() != null }
        assertTrue(started.nextStartedActivity.getStringExtra("exec_path").orEmpty().endsWith("bin/Game.exe"))
        assertEquals("bin/Game.exe", app.downloadManager.localLibrary.findGame(game.id)?.executable)
    }

    /** For a Steam game downloaded from the stand-in: it asks once for its executable, then starts with it. */
    @Test
    fun downloadedSteamGameStartsWithTheExecutableChosenOnce() {
        val viewModel = SteamDownloads.start()
        SteamDownloads.download(viewModel)
        val game = viewModel.libraryGames.value.single()
        // The Steam client's installer can't pass its pinned SHA-256 here; the game's own setting starts it without.
        app.wineController.envHelper.save(game.id, PerGameOptions(skipSteamClient = true))
        val (screen, launcher) = launcherScreen(app)

        launcher.launch(game)
        screen.await { "game.exe" in screen.texts() }
        screen.click("game.exe")
        val started = shadowOf(screen.activity)
        screen.await { started.peekNextStartedActivity() != null }
        assertTrue(started.nextStartedActivity.getStringExtra("exec_path").orEmpty().endsWith("/10/game.exe"))

        // The game ended; the next launch starts the chosen executable without asking.
        RuntimeLaunchDiagnostics.finished(app)
        assertTrue(screen.launch(launcher, game).getStringExtra("exec_path").orEmpty().endsWith("/10/game.exe"))
    }

    /** An imported local game importing the VC++ runtime the container lacks fetches its installer; the stand-in's
     *  placeholder fails the pinned SHA-256 on each of 3 attempts, then the failure dialog retries that dependency;
     *  no installer ran, so no attempt is counted. A Steam client already in the container needs no installer. */
    @Test
    fun missingRuntimeDownloadFailsVerificationAndRetries() {
        val game = app.importGame("Delta")
        File(app.downloadManager.gameDirectory(game.id), game.executablePath).writeBytes(x86ExeImporting("mfc140.dll"))
        val (screen, launcher) = launcherScreen(app)
        val strings = LocalizedStrings(screen.activity)
        fun shown(text: String) = screen.texts().any { text in it }

        launcher.launch(game)
        screen.await { screen.settle(); launcher.failure != null }
        assertTrue(shown(app.resources.getQuantityString(R.plurals.aura_dependency_retries_failed, 3, 3)))
        assertTrue(shown(strings[R.string.aura_dependency_verification_failed, DependencyKind.VC_MFC_X86.label]))
        screen.click(strings[R.string.aura_dependency_retry])
        screen.await { screen.settle(); launcher.failure != null }
        assertEquals(PendingGameLaunch(game, game.executablePath, false, retryDependency = DependencyKind.VC_MFC_X86), launcher.failure!!.first)

        // A Steam client in its standard folder of the container counts as installed, so no installer is fetched for it.
        val container = ContainerManager(app).containers.first()
        assertFalse(InstalledDependencyDetector.isDependencyInstalled(container, DependencyKind.STEAM_CLIENT))
        File(container.rootDir, ".wine/drive_c/Program Files (x86)/Steam/steam.exe").apply { parentFile!!.mkdirs() }.writeBytes(x86ExeImporting(""))
        assertTrue(InstalledDependencyDetector.isDependencyInstalled(container, DependencyKind.STEAM_CLIENT))
    }

    /** A PE32 i386 program whose import table, kept inside its headers, names [dll]. */
    private fun x86ExeImporting(dll: String): ByteArray = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).apply {
        putShort(0, 0x5a4d).putInt(60, 64).putInt(64, 0x4550).putShort(68, 0x14c).putShort(70, 1)
        putShort(84, 224).putShort(86, 0x102)
        // Optional header at 88: magic, image base, size of headers, 16 directories, imports at 400.
        putShort(88, 0x10b).putInt(116, 0x400000).putInt(148, 512).putInt(180, 16).putInt(192, 400).putInt(196, 40)
        putInt(412, 448).position(448)
        put(dll.toByteArray())
    }.array()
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
    lateinit var launcher: GameLauncher
    val screen = SettingsScreen { launcher = rememberGameLauncher(it); launcher.Overlays() }
    // The screen's view model starts the runtime once its settings are loaded; a launch before that is refused.
    screen.await { !screen.viewModel.initialLoading.value && app.wineController.progress.value.ready }
    return screen to launcher
}

/** Launches [game] and returns the intent the launcher starts GameActivity with. */
internal fun SettingsScreen.launch(launcher: GameLauncher, game: Game): Intent {
    launcher.launch(game)
    val started = shadowOf(activity)
    await { started.peekNextStartedActivity() != null }
    return started.nextStartedActivity
}
