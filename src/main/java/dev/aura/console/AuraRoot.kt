package dev.aura.console

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import aura.obfuscated.AppScreen
import aura.obfuscated.AppViewModel
import aura.obfuscated.ConsoleScreen
import aura.obfuscated.LoginScreen
import aura.obfuscated.PairingState

/** The root screen: it switches on [AppScreen]. */
@Composable
internal fun AuraRoot(viewModel: AppViewModel = viewModel()) {
    val loading by viewModel.initialLoading.collectAsStateWithLifecycle()
    val pairing by viewModel.selectedGame.collectAsStateWithLifecycle()
    val screen = when {
        loading -> AppScreen.LOADING
        pairing is PairingState.SignedIn -> AppScreen.CONSOLE
        else -> AppScreen.LOGIN
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (screen) {
            AppScreen.PLATFORM, AppScreen.LOADING -> StartupScreen()
            AppScreen.LOGIN -> LoginScreen(pairing, viewModel)
            AppScreen.CONSOLE -> ConsoleScreen(viewModel)
        }
    }
}
