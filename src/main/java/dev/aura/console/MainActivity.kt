package dev.aura.console

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import aura.obfuscated.AppScreen
import aura.obfuscated.AppViewModel
import aura.obfuscated.AuraLoadingTitle
import aura.obfuscated.AuraStartupGlow
import aura.obfuscated.AuraStartupMark
import aura.obfuscated.AuraTheme
import aura.obfuscated.AuraWallpaper
import aura.obfuscated.ConsoleScreen
import aura.obfuscated.LoginScreen
import aura.obfuscated.PairingState
import aura.obfuscated.rememberAuraStartupPhase

/** The launcher's only activity: the root screen switches on [AppScreen]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AuraTheme { AuraRoot() } }
    }
}

@Composable
private fun AuraRoot(viewModel: AppViewModel = viewModel()) {
    val loading by viewModel.initialLoading.collectAsStateWithLifecycle()
    val pairing by viewModel.selectedGame.collectAsStateWithLifecycle()
    val screen = when {
        loading -> AppScreen.LOADING
        pairing is PairingState.LoggedIn -> AppScreen.CONSOLE
        else -> AppScreen.LOGIN
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        AnimatedContent(screen, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "app-screen") {
            when (it) {
                AppScreen.PLATFORM, AppScreen.LOADING -> StartupScreen()
                AppScreen.LOGIN -> LoginScreen(pairing, viewModel)
                AppScreen.CONSOLE -> ConsoleScreen(viewModel)
            }
        }
    }
}

/** Wallpaper, glow and the AURA mark while the settings load. */
@Composable
private fun StartupScreen() {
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
