package dev.aura.console

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import aura.obfuscated.AuraLoadingTitle
import aura.obfuscated.AuraStartupGlow
import aura.obfuscated.AuraStartupMark
import aura.obfuscated.AuraTheme
import aura.obfuscated.AuraWallpaper
import aura.obfuscated.ContentSource
import aura.obfuscated.FeedbackOutlinedButton
import aura.obfuscated.GameDownloadViewModel
import aura.obfuscated.InputDeviceMonitor
import aura.obfuscated.InputEvent
import aura.obfuscated.KeyCaptureController
import aura.obfuscated.KeyEvents
import aura.obfuscated.rememberAppStrings
import aura.obfuscated.rememberAuraStartupPhase

/** The launcher's only activity: AuraRoot shows the startup screen, then login or the console. */
class MainActivity : ComponentActivity() {
    // Sees every key first: a capture in the controller settings, else the pad's bound menu keys.
    private val keyCapture by lazy { KeyCaptureController((application as AuraApplication).appSettings) }
    // Connected pads go to keyCapture, the pad in use becomes the active one, and stick motion comes back as D-pad keys.
    private val devices by lazy {
        InputDeviceMonitor(this, onDevicesChanged = keyCapture::updateKeys, onDeviceEvent = keyCapture.driverSource::selectGame) { dispatchKeyEvent(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CompositionLocalProvider(KeyEvents.LocalInputState provides keyCapture) { AuraTheme { AuraRoot() } } }
    }

    // The startup sound plays only while the launcher is in the foreground.
    private val startupSound by lazy { ViewModelProvider(this)[GameDownloadViewModel::class.java].startupSound }

    override fun onResume() {
        super.onResume()
        startupSound.setInForeground(true)
        devices.startMonitoring()
    }

    override fun onPause() {
        startupSound.setInForeground(false)
        devices.stopMonitoring()
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        devices.handleKeyEvent(event)
        return when (val result = keyCapture.onKeyEvent(event)) {
            InputEvent.Pass.INSTANCE -> super.dispatchKeyEvent(event)
            is InputEvent.Key -> super.dispatchKeyEvent(KeyEvents.withKeyCode(event, result.code))
            InputEvent.Consume.INSTANCE -> true
            // Page and Category go to the console, which moves its tab or the library's category.
            else -> keyCapture.menuEvents.tryEmit(result)
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        devices.handleMotionEvent(event) || super.dispatchGenericMotionEvent(event)
}

/** Wallpaper, glow and the AURA mark while the settings load. */
@Composable
internal fun StartupScreen() {
    val phase = rememberAuraStartupPhase(enabled = true)
    Box(Modifier.fillMaxSize()) {
        AuraWallpaper(showLogo = false)
        AuraStartupGlow(phase, Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            AuraStartupMark(phase)
            AuraLoadingTitle()
        }
    }
}

/** The source choice: the Steam library or the local games; the pad starts on Steam. */
@Composable
internal fun PlatformScreen(onSelect: (ContentSource) -> Unit) {
    val strings = rememberAppStrings()
    val steam = remember { FocusRequester() }
    Box(Modifier.fillMaxSize()) {
        AuraWallpaper(showLogo = false)
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            AuraLoadingTitle()
            FeedbackOutlinedButton({ onSelect(ContentSource.STEAM) }, Modifier.padding(top = 24.dp).focusRequester(steam)) {
                Text(strings[R.string.aura_steam_library])
            }
            FeedbackOutlinedButton({ onSelect(ContentSource.LOCAL) }, Modifier.padding(top = 12.dp)) {
                Text(strings[R.string.aura_local_library])
            }
        }
    }
    LaunchedEffect(steam) { steam.requestFocus() }
}
