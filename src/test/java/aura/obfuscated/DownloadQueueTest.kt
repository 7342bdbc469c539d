/*
 * Runs a game's download through the SteamDownloads helper's view model and follows its stages by
 * the transferLabel of item(viewModel). A composed DownloadMessagesPage confirms that the game's
 * name appears while a record exists and disappears once it is gone. A second test builds a
 * foreground notification with DownloadNotifier, fires its delete intent, and checks that
 * DownloadNotificationDismissReceiver remembers the dismissal for that game id and work UUID only.
 */
package aura.obfuscated

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import dev.aura.console.AuraApplication
import dev.aura.console.steam.DownloadNotificationDismissReceiver
import dev.aura.console.steam.DownloadNotifier
import dev.aura.console.steam.SteamDownloads
import dev.aura.console.steam.SteamDownloads.item
import dev.aura.console.steam.SteamDownloads.waitFor
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A download is paused, resumed and cancelled; a finished record is removed; a dismissed notification is remembered. */
@Config(sdk = [35])
@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    @Test
    fun pauseResumeCancelAndRemoveRecord() {
        val viewModel = SteamDownloads.start()
        val game = SteamDownloads.game
        viewModel.startDownload(game)
        // The first startDownload only queues the game; the test waits for the queued label before
        // acting on it.
        waitFor { item(viewModel)?.transferLabel == "等待网络 / 排队中" }
        val page = SteamDownloads.show {
            val downloads by viewModel.downloadItems.collectAsState()
            // Every callback is a no-op because the page is used only to read which names it
            // shows.
            DownloadMessagesPage(downloads, viewModel.app.componentUpdater.state.collectAsState().value, null,
                onToggle = {}, onCancel = {}, onLaunch = {}, onRemove = {}, onCopyDiagnostics = {}, onComponentUpdate = {})
        }
        viewModel.pauseDownload(game.id)
        waitFor { item(viewModel)?.transferLabel == "已暂停" }
        // A paused download keeps its record and stays listed, but is no longer active.
        assertFalse(item(viewModel)!!.isActive)
        assertTrue(game.name in SteamDownloads.texts(page))
        // Calling startDownload on a paused game resumes it.
        viewModel.startDownload(game)
        waitFor { item(viewModel)?.isActive == true }
        viewModel.cancelDownload(game.id)
        // Cancelling removes the record entirely and leaves nothing installed.
        waitFor { item(viewModel) == null }
        assertFalse(game.name in SteamDownloads.texts(page))
        assertFalse(viewModel.isInstalled(game))

        // This time the download is run to completion, so the later record removal applies to an
        // installed game.
        SteamDownloads.download(viewModel)
        waitFor { item(viewModel)?.transferLabel == "安装完成" }
        viewModel.deleteDownloadRecord(game.id)
        waitFor { item(viewModel) == null }
        // The record stays removed for the next start; the game stays installed.
        val key = SteamKeyFormat.format(SteamDownloads.owner(viewModel), game.id)
        // getInstance with an empty callback reads the queue the view model uses; the game's key
        // in removed is what keeps the record hidden on the next start.
        assertTrue(key in DownloadQueue.getInstance(viewModel.app) {}.state.value.removed)
        assertTrue(viewModel.isInstalled(game))
        assertNull(viewModel.operationError.value)
    }

    @Test
    fun dismissedNotificationIsRemembered() {
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        val work = UUID.randomUUID()
        val info = DownloadNotifier(app, 10, work).createForegroundInfo("Stand-in Quest", DownloadProgress(stage = "正在下载"), false)
        assertEquals("Stand-in Quest", info.notification.extras.getString("android.title"))
        info.notification.deleteIntent.send()
        // The delete intent is delivered on the main looper, so it is drained before the
        // receiver's record is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(DownloadNotificationDismissReceiver.isDismissed(app, 10, work))
        // A later download of the same game has a new work id and is not dismissed.
        assertFalse(DownloadNotificationDismissReceiver.isDismissed(app, 10, UUID.randomUUID()))
    }
}
