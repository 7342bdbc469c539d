package dev.aura.console

import androidx.activity.compose.BackHandler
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
import aura.obfuscated.ContentSource
import aura.obfuscated.LoginScreen
import aura.obfuscated.PairingState

/**
 * The root screen: it switches on [AppScreen]. After the settings load the user picks the source;
 * Steam then restores the saved session or asks for the login, local games open the console.
 */
@Composable
internal fun AuraRoot(viewModel: AppViewModel = viewModel()) {
    val loading by viewModel.initialLoading.collectAsStateWithLifecycle()
    val pairing by viewModel.pairingState.collectAsStateWithLifecycle()
    val source by viewModel.sourceType.collectAsStateWithLifecycle()
    val screen = when {
        loading -> AppScreen.LOADING
        source == null -> AppScreen.PLATFORM
        source == ContentSource.LOCAL || pairing is PairingState.SignedIn -> AppScreen.CONSOLE
        else -> AppScreen.LOGIN
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Back that the login's first step and the console's home leave unhandled goes back to the source choice.
        BackHandler(screen == AppScreen.LOGIN || screen == AppScreen.CONSOLE, viewModel::clearSelection)
        when (screen) {
            AppScreen.PLATFORM -> PlatformScreen(viewModel::selectSource)
            AppScreen.LOADING -> StartupScreen()
            AppScreen.LOGIN -> LoginScreen(pairing, viewModel)
            AppScreen.CONSOLE -> ConsoleScreen(viewModel)
        }
    }
}
