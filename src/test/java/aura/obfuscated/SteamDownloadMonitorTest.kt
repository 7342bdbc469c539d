package aura.obfuscated

import androidx.compose.runtime.mutableStateOf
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
 * J10: the daily check, once on, looks at a new install; a new Steam build is offered as an
 * update; the update downloads only the changed files; a deleted game leaves the monitor's state.
 */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class SteamDownloadMonitorTest {
    @Test
    fun updateIsOfferedAndDownloadsChangedFiles() {
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        val monitor = viewModel.app.componentInstaller.state
        val key = "${SteamDownloads.owner(viewModel)}:${game.id}"
        fun dailyCheck(on: Boolean) {
            viewModel.app.settingsStore.setAutoUpdate(on)
            SteamDownloads.waitFor { viewModel.app.settingsStore.state.value.snapshot.automatic == on }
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
        val offers = mutableListOf<GameUpdateOffer>()
        val message = mutableStateOf<Int?>(null)
        fun check() = runBlocking {
            UpdateCheckLambda(viewModel, game, { offers += it }, message, mutableStateOf(true)).invokeWithScope(this)
        }
        check()
        assertEquals(R.string.aura_no_updates_available, message.value)

        SteamDownloads.useStandIn("downloads-update.json")
        check()
        val offer = offers.single()
        assertEquals(false, offer.needsVerification)
        val start = viewModel.startGameUpdate(offer)!!
        SteamDownloads.waitFor { start.isCompleted }
        // Started updates leave the offers.
        assertTrue(viewModel.app.componentInstaller.state.value.snapshot.offers.isEmpty())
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
