/*
 * Builds the app-wide service graph on first use and reacts to process memory pressure and
 * activity lifecycle changes. Most services are lazy properties made by the companion's factories,
 * and a factory may read other lazy properties, so the first access can create a chain of them.
 * onCreate schedules component update work, installs crash and launch diagnostics, counts started
 * activities into a shared flag, and registers the BouncyCastle provider. trimCaches is the single
 * path used by memory callbacks and by the display activity's creation.
 */
package dev.aura.console

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.work.Configuration

import aura.obfuscated.ConsoleStateHolder
import aura.obfuscated.SettingsRepository
import aura.obfuscated.DownloadQueue
import aura.obfuscated.GameInstaller
import aura.obfuscated.GameModeController
import aura.obfuscated.GameUpdateState2
import aura.obfuscated.AuraWorkerFactory
import aura.obfuscated.ComponentUpdater
import aura.obfuscated.InputConfigStore
import aura.obfuscated.ProfileStore
import aura.obfuscated.RuntimeController
import aura.obfuscated.SessionStore
import aura.obfuscated.SteamDownloadMonitor
import aura.obfuscated.SteamSessionController
import aura.obfuscated.WallpaperChoiceCache

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.memory.MemoryCache

import com.winlator.XServerDisplayActivity
import com.winlator.core.AppCrashDiagnostics
import com.winlator.core.RuntimeLaunchDiagnostics

import java.security.Security

import kotlinx.coroutines.flow.MutableStateFlow

import org.bouncycastle.jce.provider.BouncyCastleProvider

class AuraApplication : Application(), SingletonImageLoader.Factory, Configuration.Provider {
    /**
     * True while at least one activity is started; passed to the Steam session controller as a
     * flow.
     */
    private val gameRunning = MutableStateFlow(false)
    /**
     * Held as a Lazy object rather than a delegate so trimCaches can check isInitialized and avoid
     * building a loader only to clear it.
     */
    private val imageLoader = lazy { createImageLoader(this) }
    val wallpaperCache by lazy { createWallpaperCache(this) }
    val downloadManager by lazy { createDownloadManager(this) }
    val sessionManager by lazy { createSessionManager(this) }
    val wineController by lazy { createWineController(this) }
    val componentUpdater by lazy { createComponentUpdater(this) }
    val downloadMonitor by lazy { createDownloadMonitor(this) }
    val gameState = GameUpdateState2()
    val downloadQueue by lazy { createDownloadQueue(this) }
    val gameMode by lazy { createGameModeController(this) }
    val appSettings by lazy { createAppSettings(this) }
    val inputConfig by lazy { createInputConfig(this) }
    val settings by lazy { SettingsRepository(this) }

    /**
     * Builds a new Configuration on each read, routing worker creation through AuraWorkerFactory.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(AuraWorkerFactory())
            .build()

    /**
     * Coil receives the same lazily built loader that wallpaperCache uses.
     */
    override fun newImageLoader(context: Context): ImageLoader = imageLoader.value

    fun trimCaches() {
        if (imageLoader.isInitialized()) imageLoader.value.memoryCache?.clear()
        gameState.steamSession.clear()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels below RUNNING_LOW, such as RUNNING_MODERATE (5), are ignored; RUNNING_LOW (10)
        // and higher, including UI_HIDDEN (20), clear caches.
        if (level >= TRIM_MEMORY_RUNNING_LOW) trimCaches()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        trimCaches()
    }

    override fun onCreate() {
        super.onCreate()
        // Reading componentUpdater here creates it during startup, before the other lazy services.
        componentUpdater.scheduleUpdateWork()
        RuntimeLaunchDiagnostics.install(this)
        AppCrashDiagnostics.install(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Number of activities currently in the started state.
            private var startedCount = 0

            override fun onActivityStarted(activity: Activity) {
                // Example: two started activities give a count of 2; after one stops the count is
                // 1 and the flag stays true.
                gameRunning.value = ++startedCount > 0
            }

            override fun onActivityStopped(activity: Activity) {
                // gameMode is stopped only when no activity remains started.
                gameRunning.value = --startedCount > 0
                // When the count reaches 0, game mode is stopped until the next resume starts it
                // again.
                if (!gameRunning.value) gameMode.stop()
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                // Caches are cleared before the display activity sets up, freeing memory for the
                // running session.
                if (activity is XServerDisplayActivity) trimCaches()
            }

            override fun onActivityResumed(activity: Activity) {
                // Records a stage label for crash diagnostics that depends only on the resumed
                // activity's type.
                AppCrashDiagnostics.stage(when (activity) {
                    is MainActivity -> "Aura 主界面"
                    is XServerDisplayActivity -> "Winlator 运行界面"
                    else -> "其他运行设置界面"
                })
                // Each resume passes whether the activity is the display activity, so game mode is
                // started again on every resume.
                gameMode.start(activity is XServerDisplayActivity)
            }

            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // addProvider ignores a provider whose name is already registered, so the existing "BC"
        // entry is removed first and the new instance is appended at the lowest priority.
        Security.removeProvider("BC")
        Security.addProvider(BouncyCastleProvider())
    }

    companion object {
        /**
         * Caps the in-memory image cache at 24 MiB, which is 25,165,824 bytes.
         */
        private fun createMemoryCache(): MemoryCache = MemoryCache.Builder().maxSizeBytes(24L * 1024 * 1024).build()
        private fun createImageLoader(application: AuraApplication): ImageLoader = ImageLoader.Builder(application).memoryCache(::createMemoryCache).build()
        private fun createWallpaperCache(application: AuraApplication): WallpaperChoiceCache = WallpaperChoiceCache(application, application.imageLoader.value)
        /**
         * gameState is created eagerly, so its settings are ready when the installer is built.
         */
        private fun createDownloadManager(application: AuraApplication): GameInstaller = GameInstaller(application).also { generated -> generated.setRepository(application.gameState.settings) }
        /**
         * Building the session controller also forces creation of downloadManager.
         */
        private fun createSessionManager(application: AuraApplication): SteamSessionController = SteamSessionController(SessionStore(application), application.downloadManager, application.gameRunning, ProfileStore(application))
        private fun createWineController(application: AuraApplication): RuntimeController = RuntimeController(application, application.downloadManager, application.gameState::setGameRunning)
        private fun createComponentUpdater(application: AuraApplication): ComponentUpdater = ComponentUpdater(application)
        private fun createDownloadMonitor(application: AuraApplication): SteamDownloadMonitor = SteamDownloadMonitor(application)
        /**
         * Cancelling a queued item delegates to the installer's cancelDownload, which creates the
         * installer if it does not exist yet.
         */
        private fun createDownloadQueue(application: AuraApplication): DownloadQueue = DownloadQueue.getInstance(application, application.downloadManager::cancelDownload)
        private fun createGameModeController(application: AuraApplication): GameModeController = GameModeController.getInstance(application)
        private fun createAppSettings(application: AuraApplication): ConsoleStateHolder = ConsoleStateHolder.getInstance(application)
        private fun createInputConfig(application: AuraApplication): InputConfigStore = InputConfigStore.getInstance(application)
    }
}
