package dev.aura.console

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import aura.obfuscated.AuraLoadingTitle
import aura.obfuscated.AuraStartupGlow
import aura.obfuscated.AuraStartupMark
import aura.obfuscated.AuraTheme
import aura.obfuscated.AuraWallpaper
import aura.obfuscated.InputDeviceMonitor
import aura.obfuscated.InputEvent
import aura.obfuscated.KeyCaptureController
import aura.obfuscated.KeyEvents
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

    override fun onResume() {
        super.onResume()
        devices.startMonitoring()
    }

    override fun onPause() {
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
    val phase = rememberAuraStartupPhase(enabled = false)
    Box(Modifier.fillMaxSize()) {
        AuraWallpaper(showLogo = false)
        AuraStartupGlow(phase, Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            AuraStartupMark(phase)
            AuraLoadingTitle()
        }
    }
}
