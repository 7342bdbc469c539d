package aura.obfuscated

import androidx.compose.foundation.layout.PaddingValues
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.steam.SteamDownloads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J11: deleting a game removes its files and its place on home; while a game runs the delete is refused. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class DeleteGameTaskTest {
    @Test
    fun deleteRemovesFilesAndIsRefusedWhileAGameRuns() {
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        SteamDownloads.download(viewModel)
        val exe = File(viewModel.app.downloadManager.getGameDir(game.id), "game.exe")
        val owner = SteamDownloads.owner(viewModel)
        var deleted = false
        viewModel.startGame(game) {}
        val home = SteamDownloads.show { LauncherHomePage(viewModel, PaddingValues(), {}, {}, {}) }
        assertTrue(game.name in SteamDownloads.texts(home))

        RuntimeLaunchDiagnostics.begin(viewModel.app, 20, 1)
        runBlocking { DeleteGameTask({ deleted = true }, viewModel, game, owner).runSuspend() }
        assertEquals("请先退出正在运行的游戏，再删除游戏", viewModel.operationError.value)
        assertFalse(deleted)
        assertTrue(exe.isFile)

        RuntimeLaunchDiagnostics.finished(viewModel.app)
        runBlocking { DeleteGameTask({ deleted = true }, viewModel, game, owner).runSuspend() }
        assertTrue(deleted)
        assertFalse(exe.exists())
        assertFalse(viewModel.isInstalled(game))
        assertFalse(game.name in SteamDownloads.texts(home))
    }
}
