package dev.aura.console

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import aura.obfuscated.AuraLoadingTitle
import aura.obfuscated.AuraStartupGlow
import aura.obfuscated.AuraStartupMark
import aura.obfuscated.AuraTheme
import aura.obfuscated.AuraWallpaper
import aura.obfuscated.rememberAuraStartupPhase

/** The launcher's only activity: AuraRoot shows the startup screen, then login or the console. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AuraTheme { AuraRoot() } }
    }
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
