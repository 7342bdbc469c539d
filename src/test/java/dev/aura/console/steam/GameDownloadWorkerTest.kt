package dev.aura.console.steam

import androidx.work.WorkInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J8: a Steam game's depot files are downloaded from the stand-in CDN and the game counts as installed. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class GameDownloadWorkerTest {
    @Test
    fun downloadInstallsTheDepotFiles() {
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        // Before the network is there the download waits in the queue.
        viewModel.startDownload(game)
        SteamDownloads.waitFor { SteamDownloads.item(viewModel)?.transferLabel == "等待网络 / 排队中" }

        val work = SteamDownloads.runQueued(viewModel)

        assertEquals(work.outputData.getString("error"), WorkInfo.State.SUCCEEDED, work.state)
        val dir = viewModel.app.downloadManager.getGameDir(game.id)
        assertEquals("MZ build 7", File(dir, "game.exe").readText())
        assertEquals(3_000_000L, File(dir, "data/level1.bin").length())
        assertEquals(200_000L, File(dir, "data/voices.bin").length())
        assertTrue(File(dir, "saves").isDirectory)
        assertTrue(viewModel.isInstalled(game))
        SteamDownloads.waitFor { SteamDownloads.item(viewModel)?.transferLabel == "安装完成" }
        assertEquals(3_200_000L + "MZ build 7".length, SteamDownloads.item(viewModel)!!.transfer.total)
    }
}
