/*
 * Robolectric tests that drive the Steam download flow from queueing to install. Each test gets a
 * signed-in view model from SteamDownloads.start, with WorkManager under its test driver, so
 * queued download work stays ENQUEUED until a test marks its constraints met. The first test
 * queues the game through the Compose library screen, then checks the files, the install state,
 * the tile and the transfer totals. The second queues work for another account and expects a
 * failure with nothing installed. The third installs once, begins a launch, queues again and
 * expects the worker to retry rather than finish.
 */
package dev.aura.console.steam

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import aura.obfuscated.ConsoleScreen
import aura.obfuscated.DownloadQueue
import aura.obfuscated.AuraTheme
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.robolectric.Robolectric
import dev.aura.console.R
import com.winlator.core.RuntimeLaunchDiagnostics
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A Steam game downloaded from its details in the library has its depot files downloaded from the stand-in CDN; the game counts as installed and its tile says so. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class GameDownloadWorkerTest {
    /**
     * The empty rule starts no activity of its own; the test builds one with Robolectric and uses
     * the rule only to find nodes and wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun downloadInstallsTheDepotFiles() {
        // Must come before any UI, since it sets up the test WorkManager with a synchronous
        // executor and signs in.
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        // The download of the game's details, opened from its tile in the console's library, queues it; before the network is there it waits.
        val console = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        console.setContent { AuraTheme { ConsoleScreen(viewModel) } }
        compose.onNodeWithText(console.getString(R.string.aura_steam_library)).performClick()
        // The library loads its games asynchronously, so the game's tile may not exist yet when
        // the tab opens.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(game.name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(game.name).performClick()
        compose.onNodeWithText(console.getString(R.string.aura_download_game)).performClick()
        // The label means "waiting for network / queued"; under the test driver no constraint is
        // met yet, so the work stays ENQUEUED here.
        SteamDownloads.waitFor { SteamDownloads.item(viewModel)?.transferLabel == "等待网络 / 排队中" }

        // Marks every constraint of the single queued work for game 10 as met and waits until it
        // has finished.
        val work = SteamDownloads.runQueued(viewModel)

        // The worker's "error" output is the assertion message, so a failed run shows why.
        assertEquals(work.outputData.getString("error"), WorkInfo.State.SUCCEEDED, work.state)
        val dir = viewModel.app.downloadManager.getGameDir(game.id)
        assertEquals("MZ build 7", File(dir, "game.exe").readText())
        // Sizes are checked instead of contents because these files are large.
        assertEquals(3_000_000L, File(dir, "data/level1.bin").length())
        assertEquals(200_000L, File(dir, "data/voices.bin").length())
        assertTrue(File(dir, "saves").isDirectory)
        assertTrue(viewModel.isInstalled(game))
        // The tile shows the installed mark as a content description, not as text.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription(console.getString(R.string.aura_installed)).fetchSemanticsNodes().isNotEmpty() }
        SteamDownloads.waitFor { SteamDownloads.item(viewModel)?.transferLabel == "安装完成" }
        // The total is the sum of the three file sizes: 3,000,000 + 200,000 + 10 (the length of
        // "MZ build 7") = 3,200,010.
        assertEquals(3_200_000L + "MZ build 7".length, SteamDownloads.item(viewModel)!!.transfer.total)
    }

    @Test
    fun downloadQueuedForAnotherAccountFails() {
        val viewModel = SteamDownloads.start()
        // Queues the work directly with 42 as its account instead of going through startDownload,
        // so the work carries an account other than the signed-in one.
        runBlocking { DownloadQueue.EnqueueDownloadAction(WorkManager.getInstance(viewModel.app)).invokeTyped(42L, SteamDownloads.game) }
        val work = SteamDownloads.runQueued(viewModel)
        assertEquals(WorkInfo.State.FAILED, work.state)
        // The message means "download account changed, please add the task again".
        assertEquals("下载账户已变更，请重新添加任务", work.outputData.getString("error"))
        assertFalse(viewModel.isInstalled(SteamDownloads.game))
    }

    @Test
    fun filesOfARunningGameAreNotReplaced() {
        val viewModel = SteamDownloads.start()
        // Installs the game fully first, so the download at the startDownload call is one over
        // files already in place.
        SteamDownloads.download(viewModel)
        // Begins a launch through RuntimeLaunchDiagnostics before the second download is queued;
        // this is what the test treats as a running game.
        RuntimeLaunchDiagnostics.begin(viewModel.app, 20, 1)
        viewModel.startDownload(SteamDownloads.game)
        val workManager = WorkManager.getInstance(viewModel.app)
        fun queued() = workManager.getWorkInfosByTag("game:10").get().filter { it.state == WorkInfo.State.ENQUEUED }
        SteamDownloads.waitFor { queued().isNotEmpty() }
        val id = queued().single().id
        // runQueued cannot be used here: it waits for a finished state, which work that asks to be
        // retried never reaches.
        WorkManagerTestInitHelper.getTestDriver(viewModel.app)!!.setAllConstraintsMet(id)
        // The worker asks to be retried later and leaves the install as it was.
        SteamDownloads.waitFor { workManager.getWorkInfoById(id).get()!!.runAttemptCount == 1 }
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(id).get()!!.state)
        // Game 10 ends up with no pending update recorded, alongside its installed files.
        assertFalse(viewModel.app.downloadManager.isUpdatePending(10))
    }
}
