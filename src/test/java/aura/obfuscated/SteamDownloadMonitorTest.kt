package aura.obfuscated

import androidx.work.WorkInfo
import dev.aura.console.R
import dev.aura.console.steam.SteamDownloads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The daily check, once on, looks at a new install; a new Steam build is offered as an
 * update by the game's own check in its details, which starts it; the update downloads only the changed files; a deleted game leaves the monitor's state.
 */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class SteamDownloadMonitorTest {
    @Test
    fun updateIsOfferedAndDownloadsChangedFiles() {
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        val monitor = viewModel.app.downloadMonitor.state
        val key = "${SteamDownloads.owner(viewModel)}:${game.id}"
        fun dailyCheck(on: Boolean) {
            viewModel.app.componentUpdater.setAutoUpdate(on)
            SteamDownloads.waitFor { viewModel.app.componentUpdater.state.value.snapshot.automatic == on }
        }
        dailyCheck(false)
        SteamDownloads.download(viewModel)
        // Turned on, the daily check looks at the new install at once.
        dailyCheck(true)
        SteamDownloads.waitFor { monitor.value.snapshot.checked.containsKey(key) && !monitor.value.checking }
        // The checks asked for below run alone.
        dailyCheck(false)
        val dir = viewModel.app.downloadManager.getGameDir(game.id)
        val voices = File(dir, "data/voices.bin").apply { setLastModified(1_000_000L) }
        // The game's details check for its update: none yet, then the new build's, which starts.
        val panel = SteamDownloads.show { LibraryDetailPanel(LibraryDetailRequest(game, null) { null }, viewModel, {}) {} }
        fun checkUpdate() {
            val label = panel.getString(R.string.aura_check_update)
            SteamDownloads.waitFor { label in SteamDownloads.texts(panel) }
            click(panel.window.decorView, text = label)
        }
        checkUpdate()
        SteamDownloads.waitFor { panel.getString(R.string.aura_no_updates_available) in SteamDownloads.texts(panel) }

        SteamDownloads.useStandIn("downloads-update.json")
        checkUpdate()
        // The update starts and leaves the offers.
        SteamDownloads.waitFor { viewModel.app.downloadManager.isUpdatePending(game.id) && viewModel.app.downloadMonitor.state.value.snapshot.offers.isEmpty() }
        val work = SteamDownloads.runQueued(viewModel)

        assertEquals(work.outputData.getString("error"), WorkInfo.State.SUCCEEDED, work.state)
        assertEquals("MZ build 8", File(dir, "game.exe").readText())
        // The unchanged depot file was verified, not written again.
        assertEquals(1_000_000L, voices.lastModified())
        assertEquals("8", viewModel.app.downloadManager.getGameInfo(game.id)!!.buildId)

        // With the daily check off, a deleted game still leaves the monitor's state.
        assertTrue(monitor.value.snapshot.checked.containsKey(key))
        runBlocking { DeleteGameTask({}, viewModel, game, SteamDownloads.owner(viewModel)).runSuspend() }
        SteamDownloads.waitFor { !monitor.value.snapshot.checked.containsKey(key) }
    }
}
