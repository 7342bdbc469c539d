package dev.aura.console.steam

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import aura.obfuscated.AppViewModel
import aura.obfuscated.AuraTheme
import aura.obfuscated.DownloadStatus
import aura.obfuscated.Game
import aura.obfuscated.PairingState
import dev.aura.console.AuraApplication
import dev.aura.console.screenTexts
import java.io.File
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import standin.keystore.AndroidKeyStoreProvider

/** Steps the download tests share: the Steam stand-in, WorkManager's test driver, sign-in, waiting. */
object SteamDownloads {
    val game = Game(id = 10, name = "Stand-in Quest")

    fun useStandIn(name: String) {
        System.setProperty("aura.steam.stand-in", File(javaClass.getResource("/standin/steam/$name")!!.toURI()).path)
    }

    /** The app with WorkManager under the test driver and the view model as MainActivity gets it, signed in. */
    fun start(): AppViewModel {
        AndroidKeyStoreProvider.install()
        useStandIn("downloads.json")
        val app = ApplicationProvider.getApplicationContext<AuraApplication>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The activity's default factory keeps the first test's application in a static; this is
        // the same factory made for the current one.
        val viewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        viewModel.saveCredentials("alice", "secret")
        waitFor { viewModel.pairingState.value is PairingState.SignedIn }
        // The queue list is shared while someone watches it, as the messages page does.
        viewModel.viewModelScope.launch { viewModel.downloadItems.collect {} }
        return viewModel
    }

    fun owner(viewModel: AppViewModel) = (viewModel.pairingState.value as PairingState.SignedIn).id

    fun item(viewModel: AppViewModel, appId: Int = game.id): DownloadStatus? =
        viewModel.downloadItems.value.firstOrNull { it.appId == appId }

    /** An activity showing [content]. */
    fun show(content: @Composable () -> Unit): ComponentActivity {
        // Progress bars animate forever: frames wait for the clock, so idling ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { AuraTheme(content) } }
    }

    fun texts(activity: ComponentActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return screenTexts(activity.window.decorView)
    }

    /** Runs the main looper until [condition] holds. */
    fun waitFor(seconds: Int = 60, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in $seconds s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Lets the queued work of [appId] meet its constraints (network, storage) and waits for it. */
    fun runQueued(viewModel: AppViewModel, appId: Int = game.id): WorkInfo {
        val workManager = WorkManager.getInstance(viewModel.app)
        fun queued() = workManager.getWorkInfosByTag("game:$appId").get().filter { it.state == WorkInfo.State.ENQUEUED }
        waitFor { queued().isNotEmpty() }
        val id = queued().single().id
        WorkManagerTestInitHelper.getTestDriver(viewModel.app)!!.setAllConstraintsMet(id)
        waitFor { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        return workManager.getWorkInfoById(id).get()!!
    }

    /** Downloads [game] as the library's download action does. */
    fun download(viewModel: AppViewModel, game: Game = SteamDownloads.game): WorkInfo {
        viewModel.startDownload(game)
        return runQueued(viewModel, game.id)
    }
}
