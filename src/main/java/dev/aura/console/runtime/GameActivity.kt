package dev.aura.console.runtime

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import aura.obfuscated.AuraGameStartupUi
import aura.obfuscated.BindingLoadState
import aura.obfuscated.ControllerDetector
import aura.obfuscated.ControllerInputHandler
import aura.obfuscated.GameKeymap
import aura.obfuscated.GamepadKeyEvents
import aura.obfuscated.GameStartupSession
import aura.obfuscated.ImeInputView
import aura.obfuscated.InputRemapper
import aura.obfuscated.InputSettings
import aura.obfuscated.MenuPressDetector
import aura.obfuscated.OverlayTarget
import aura.obfuscated.PreloaderDialog
import aura.obfuscated.StartupFrameProbe
import aura.obfuscated.SteamSetupManager
import com.winlator.XServerDisplayActivity
import com.winlator.core.GameStartupStage
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import dev.aura.console.MainActivity
import dev.aura.console.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one game session on the engine's display activity and lays the app's own overlays over
 * it: the startup overlay (or the dependency installer UI for an installer run) and the in-game
 * menu. A short Select press opens the menu, holding Select sends the game to the background and
 * shows the launcher. The session is registered with RuntimeController's session holder under the
 * launch id commitLaunch added, so the launcher can resume or close it.
 */
class GameActivity : XServerDisplayActivity() {
    private val runtime get() = (application as AuraApplication).wineController

    // Set only once this activity has started the session; a stale or unknown launch never does.
    internal var openSessionId: String? = null
        private set

    var isGameSessionEnding = false
        private set

    // The guest counts as paused while the activity is not visible.
    var isGuestPaused = false
        private set

    private var sessionController: GameStartupSession? = null
    private var started = false
    private var startupHidden = false
    private var keyboardMouse: InputSettings? = null
    // The process's one store, which the settings pages also show.
    private val inputStore get() = (application as AuraApplication).inputConfig
    // Pad input becomes the X server's keys and pointer in the keyboard/mouse modes.
    private val controllerInput by lazy { ControllerInputHandler({ xServer }, GameActivityGuestPointerRef(this)) }
    private var gameKeymap = GameKeymap(BindingLoadState.NOT_FOUND)
    // The soft keyboard types into the game through dispatchKeyEvent; it waits while the menu is open.
    private val ime by lazy { ImeInputView(this, GameActivityKeyEventDispatcher(this)) }
    private var menuView: ComposeView? = null
    private val menuPress = MenuPressDetector { target ->
        if (target == OverlayTarget.BACKGROUND) backgroundToApp() else toggleMenuFor(this)
    }
    private val longPressCheck = Runnable { menuPress.checkLongPress(SystemClock.uptimeMillis()) }
    // Watches the game's surface for a first picture; its report (the picture, or a surface that
    // can't be read) ends the startup overlay.
    private val frameProbe = StartupFrameProbe({ xServerView }) { reason ->
        RuntimeLaunchDiagnostics.detail(this, reason)
        lifecycleScope.launch { GameActivityDeferredCleanup(this@GameActivity).run() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launchId = intent.getStringExtra("aura_launch_id")
        val gameId = intent.getIntExtra("aura_game_id", 0)
        val name = intent.getStringExtra("aura_game_name").orEmpty()
        // Only a committed launch that is still the current one may start a session.
        if (launchId == null || container == null ||
            !runtime.sessionManager.tryStart(gameId, launchId, name)
        ) {
            isGameSessionEnding = true
            finish()
            return
        }
        openSessionId = launchId
        addContentView(ime, ViewGroup.LayoutParams(1, 1))
        val statusPath = intent.getStringExtra("aura_ubisoft_setup_status")
        val artwork = GameLaunchArtwork.getCache().take(gameId.toString())
        sessionController = when {
            statusPath != null -> DependencyStartupUi(this, artwork, GameActivityStartupVisibilityListener(this))
            intent.getBooleanExtra("aura_startup_debug", false) ->
                PreloaderDialog(this, GameActivityStartupVisibilityListener2(this))
            else -> AuraGameStartupUi(this, gameId, artwork, GameActivityStartupVisibilityListener3(this))
        }
        sessionController?.show(GameStartupStage.STARTING)
        lifecycleScope.launch {
            runtime.sessionManager.state.collect(ContainerStatusCollector(this@GameActivity))
        }
        lifecycleScope.launch {
            // The game's binding file is read off the main thread.
            gameKeymap = withContext(Dispatchers.IO) { GameActivityContainerPathLoader(File(intent.getStringExtra("exec_path").orEmpty()), container).run() }
            inputStore.state.collect { GameActivityKeyboardMouseCollector(this@GameActivity).emit(it) }
        }
        if (statusPath != null) {
            // An installer run: the coroutine follows its status file and exits when it ends.
            val kind = DependencyKind.fromName(intent.getStringExtra(DependencyKind.DEPENDENCY_KIND_EXTRA))
            lifecycleScope.launch { DependencySetupCoroutine(kind, this@GameActivity, statusPath)(this) }
        } else {
            intent.getStringExtra("aura_steam_status")?.let { watchSteamStatus(File(it)) }
            // The probe reads the surface only while it exists.
            xServerView.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) = frameProbe.setAttached(true)
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                override fun surfaceDestroyed(holder: SurfaceHolder) = frameProbe.setAttached(false)
            })
            frameProbe.arm()
        }
        collectBundleFor(this)
    }

    // A resume-only launch brings this activity forward; its own launch extras stay in place.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("aura_resume_only", false)) cancelSelect()
    }

    override fun onStart() {
        super.onStart()
        isGuestPaused = false
        openSessionId?.let { if (!isGameSessionEnding) runtime.sessionManager.setActive(it, false) }
    }

    override fun onStop() {
        super.onStop()
        isGuestPaused = true
        openSessionId?.let { if (!isGameSessionEnding) runtime.sessionManager.setActive(it, true) }
    }

    override fun onDestroy() {
        window.decorView.removeCallbacks(longPressCheck)
        frameProbe.shutdown()
        sessionController?.dispose()
        sessionController = null
        openSessionId?.let {
            isGameSessionEnding = true
            RuntimeLaunchDiagnostics.finished(this)
            runtime.sessionManager.endSession(it)
        }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        handleSelect(event) || (GamepadKeyEvents.isGamepadEvent(event) && controllerInput.onKeyEvent(event)) ||
            super.dispatchKeyEvent(event)

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        onGuestPointerActivity()
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) onGuestPointerActivity()
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            return controllerInput.onMotionEvent(event) { super.dispatchGenericMotionEvent(it) }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /** Sends the game to the background and brings the launcher forward; the session stays open. */
    fun backgroundToApp() {
        cancelSelect()
        openSessionId?.let { runtime.sessionManager.setActive(it, true) }
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** The launcher closed this session; the activity ends and the launcher shows again. */
    fun quitToApp() {
        if (isGameSessionEnding) return
        isGameSessionEnding = true
        cancelSelect()
        finish()
    }

    /** Ends the game from here, marking the session closing first so no resume can reach it. */
    fun exitGame() {
        if (isGameSessionEnding) return
        openSessionId?.let { runtime.sessionManager.markClosing(it) }
        quitToApp()
    }

    fun cancelSelect() {
        menuPress.reset()
        ime.setMenuOpen(false)
        menuView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        menuView = null
    }

    // Returns true when the event was the controller's Select button and has been used here.
    fun handleSelect(event: KeyEvent): Boolean {
        val isController = event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK)
        // A pad's game-menu button counts as Select: the one learned for it, else Select or the Backbone's menu keys.
        val bindings = (application as AuraApplication).appSettings.state.value.saved.gameMenuBindings
        val isMenuKey = ControllerDetector.toControllerEvent(event)?.let { InputRemapper.INSTANCE.matchesBinding(it, bindings, event.device.hasKeys(KeyEvent.KEYCODE_MENU)[0]) }
            ?: (event.keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)
        val handled = menuPress.handleKey(
            isController, event.deviceId, if (isMenuKey) KeyEvent.KEYCODE_BUTTON_SELECT else KeyEvent.KEYCODE_UNKNOWN, event.action, event.eventTime,
            event.repeatCount, event.isCanceled,
        )
        window.decorView.removeCallbacks(longPressCheck)
        menuPress.deadline?.let { window.decorView.postDelayed(longPressCheck, it - SystemClock.uptimeMillis()) }
        return handled
    }

    // Lets the game window show through the startup overlay.
    fun revealStartupWindow() {
        sessionController?.setActive(true)
    }

    fun revealDependencyInstaller() {
        revealStartupWindow()
    }

    // Records the cancel in the installer's status file, so the launcher reports it as cancelled.
    fun cancelDependencyInstaller() {
        intent.getStringExtra("aura_ubisoft_setup_status")?.let { path ->
            runCatching { File(path).writeText("CANCELLED\r\n", Charsets.US_ASCII) }
        }
        exitGame()
    }

    fun configureKeyboardMouse(settings: InputSettings?) {
        keyboardMouse = settings
        controllerInput.applyProfile(settings ?: InputSettings(), gameKeymap)
    }

    /** The game is up: the startup overlay goes away for good. */
    fun markStarted() {
        if (started) return
        started = true
        frameProbe.shutdown()
        sessionController?.close()
        sessionController = null
        RuntimeLaunchDiagnostics.detail(this, "GAME_STARTUP_V1 overlay=CLOSED")
    }

    fun onGuestPointerActivity() {
        // Input reaching the game while the startup overlay still covers it shows the game.
        if (startupHidden && !started) revealStartupWindow()
    }

    fun getSessionController(): GameStartupSession? = sessionController

    fun startupVisibilityChanged(hidden: Boolean) {
        startupHidden = hidden
    }

    // Polls the Steam session status once a second; a failed client start ends the game.
    private fun watchSteamStatus(file: File) {
        lifecycleScope.launch {
            while (!isGameSessionEnding) {
                val status = SteamSetupManager.INSTANCE.readStatusFile(file)
                if (status != null && status in SteamSetupManager.failureStatuses) {
                    GameActivitySteamErrorToast(this@GameActivity, status).run()
                    return@launch
                }
                if (status == "GAME_STARTED") markStarted()
                delay(1_000L)
            }
        }
    }

    private fun showMenu() {
        ime.setMenuOpen(true)
        menuView = ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent { GameMenu() }
        }.also {
            addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    @Composable
    private fun GameMenu() {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
            Column(
                Modifier.width(320.dp).background(MaterialTheme.colorScheme.surface).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.aura_game_menu), style = MaterialTheme.typography.titleLarge)
                Button(onClick = CancelSelectRef(this@GameActivity), modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.aura_continue_game))
                }
                Button(onClick = BackgroundToAppRef(this@GameActivity), modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.aura_back_to_launcher))
                }
                TextButton(onClick = CycleModeAction(inputStore), modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.aura_kbm_title))
                }
                IconButton(onClick = { ime.setVisible(!ime.requestedVisible) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Icon(Icons.Rounded.Keyboard, contentDescription = null)
                }
            }
        }
    }

    companion object {
        /** Starts collecting the diagnostics bundle when this launch was started with startup debug. */
        @JvmStatic
        fun collectBundleFor(activity: GameActivity) {
            val container = activity.container ?: return
            if (!RuntimeLaunchDiagnostics.isCollecting(activity)) return
            activity.lifecycleScope.launch {
                GameActivityDiagnosticsCollector(
                    activity,
                    container.name,
                    activity.intent.getStringExtra("exec_path").orEmpty(),
                    activity.xServer,
                ).run()
            }
        }

        @JvmStatic
        fun toggleMenuFor(activity: GameActivity) {
            if (activity.menuView != null) activity.cancelSelect() else activity.showMenu()
        }
    }
}

internal fun getOpenSessionId(activity: GameActivity): String? = activity.openSessionId

internal fun isGameSessionEnding(activity: GameActivity): Boolean = activity.isGameSessionEnding

internal fun isGuestPaused(activity: GameActivity): Boolean = activity.isGuestPaused
