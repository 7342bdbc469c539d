/*
 * Turns a settings destination into the page composable that draws it, and draws the settings root
 * list and the stability on/off page. SettingsRouter builds back and open callbacks for each page
 * the transition draws, then picks the page with a `when` on page.page; any section not listed
 * falls through to GamesManagementPage. Pages that cover several sections get page or page.page to
 * choose their sub-view. The pairing state, app settings and stability mode are read as
 * StateFlows, so the pages that read them redraw when those flows change.
 */
package aura.obfuscated

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.DeveloperMode
import androidx.compose.material.icons.rounded.Games
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.R

/**
 * Shows the settings page [destination] names. Pages open their children through [onNavigate], which
 * only accepts direct children; Back returns to the parent page, and from the root leaves settings.
 */
@Composable
internal fun SettingsRouter(
    viewModel: AppViewModel,
    destination: SettingsDestination,
    onNavigate: (SettingsDestination) -> Unit,
    onExit: () -> Unit,
) {
    // Created once above the transition and given to both the ADVANCED page and the crash pages,
    // so they receive the same object.
    val diagnostics = rememberSettingsDiagnostics {}
    // Acts on destination rather than on the page handed to the transition's content, and only
    // while LocalActive.current is true.
    BackHandler(LocalActive.current) { if (destination.hasParent) onNavigate(destination.parent) else onExit() }
    SettingsTransition(destination) { page ->
        val back = { if (page.hasParent) onNavigate(page.parent) else onExit() }
        // A null argument becomes an empty string, so navigateTo always gets a string; for
        // example, open(AUDIO_LATENCY, null) calls navigateTo(AUDIO_LATENCY, "").
        val open = { kind: SettingsSection, argument: String? -> onNavigate(page.navigateTo(kind, argument.orEmpty())) }
        // For pages that report a nullable section: null opens nothing, and both branches give
        // Unit.
        val openKind = { kind: SettingsSection? -> kind?.let { open(it, null) } ?: Unit }
        // Sections without a branch of their own, GAMES_MANAGEMENT from the root among them, reach
        // the else branch.
        when (page.page) {
            SettingsSection.ROOT -> {
                // Pairing state is collected inside the branches that need it, so only the root
                // and account pages subscribe to it.
                val pairing by viewModel.pairingState.collectAsStateWithLifecycle()
                // Any SignedIn state shows the account row, whether online or offline.
                SettingsRootPage(pairing is PairingState.SignedIn, onExit) { open(it, null) }
            }
            // ACCOUNT and SIGN_OUT share one screen; if the state is not SignedIn, the page draws
            // nothing.
            SettingsSection.ACCOUNT, SettingsSection.SIGN_OUT -> {
                val pairing by viewModel.pairingState.collectAsStateWithLifecycle()
                (pairing as? PairingState.SignedIn)?.let { SteamAccountScreen(it, viewModel, Modifier, back) }
            }
            // All four controller sections go to one page, which uses page to choose what to show.
            SettingsSection.CONTROLLER, SettingsSection.CONTROLLER_CUSTOM, SettingsSection.CONTROLLER_BINDING,
            SettingsSection.CONTROLLER_GAME_MENU -> ControllerSettingsPage(viewModel, page, back, open)
            SettingsSection.CONTROLLER_KEYBOARD_MOUSE, SettingsSection.KEYBOARD_MOUSE_MENU, SettingsSection.KEYBOARD_MOUSE_GAME,
            SettingsSection.KEYBOARD_MOUSE_HYBRID, SettingsSection.KEYBOARD_MOUSE_SPEED, SettingsSection.KEYBOARD_MOUSE_BINDING_MENU,
            SettingsSection.KEYBOARD_MOUSE_BINDING_GAME, SettingsSection.KEYBOARD_MOUSE_BINDING_HYBRID -> {
                // The preset passed on comes from the active settings, so the page is redrawn when
                // the app settings state changes.
                val controller by viewModel.app.appSettings.state.collectAsStateWithLifecycle()
                KeyboardMouseSettingsPage(viewModel.app.inputConfig, page, controller.activeSettings.preset, back, open)
            }
            // The vibration pages get only the section and open children through openKind.
            SettingsSection.VIBRATION, SettingsSection.VIBRATION_OUTPUT, SettingsSection.VIBRATION_STRENGTH ->
                VibrationSettingsPage(viewModel, page.page, back, openKind)
            SettingsSection.COMPONENT_UPDATES, SettingsSection.AUTOMATIC_UPDATES, SettingsSection.UPDATE_DETAILS,
            SettingsSection.RESTORE_COMPONENTS, SettingsSection.COMPONENT -> ComponentSettingsPage(viewModel, page, back, open)
            SettingsSection.APPEARANCE -> AppearanceSettingsPage(back)
            SettingsSection.LANGUAGE -> LanguageSettingsPage(back)
            SettingsSection.SOUND -> SoundSettingsPage(back)
            SettingsSection.ADVANCED -> SettingsPages.AdvancedSettingsPage(viewModel, diagnostics, back, { open(it, null) }, currentComposer, 0)
            SettingsSection.RUNTIME -> VersionSettingsPage(viewModel, back)
            SettingsSection.FILES -> WinlatorFilesPage(back)
            // The audio page has a single child, the latency page.
            SettingsSection.AUDIO -> renderSettingsPage(viewModel, back) { open(SettingsSection.AUDIO_LATENCY, null) }
            SettingsSection.AUDIO_LATENCY -> renderLatencyPage(viewModel, back)
            SettingsSection.PERFORMANCE, SettingsSection.COMPILER_THREADS -> RuntimePerformanceSettingsPage(viewModel, page.page, back, openKind)
            SettingsSection.VULKAN -> VulkanDriverSettingsKt.VulkanDriverSettingsPage(viewModel, back, currentComposer, 0)
            SettingsSection.CRASH, SettingsSection.LAUNCH_REPORT, SettingsSection.CRASH_REPORT ->
                CrashDiagnosticsPage(diagnostics, page.page, back) { open(it, null) }
            SettingsSection.STABILITY -> StabilitySettingsPage(viewModel, back)
            // The only child the debug page opens is the Ubisoft trace page.
            SettingsSection.DEBUG -> SettingsPages.DebugSettingsPage(viewModel, back, { open(SettingsSection.UBISOFT_TRACE, null) }, currentComposer, 0)
            SettingsSection.UBISOFT_TRACE -> UbisoftTracePage(viewModel, back)
            else -> GamesManagementPage(viewModel, page, back, open)
        }
    }
}

/** The settings root: one row for each page under it; the account's only while signed in. */
@Composable
private fun SettingsRootPage(signedIn: Boolean, onBack: () -> Unit, onOpen: (SettingsSection) -> Unit) {
    val strings = rememberAppStrings()
    // Each row is keyed by its section's name and opens that section with no argument.
    fun row(kind: SettingsSection, title: Int, description: Int, icon: ImageVector) =
        SettingsItem(kind.name, strings[title], strings[description], icon = icon, onClick = { onOpen(kind) })
    // Rows come in a fixed order, and listOfNotNull drops the account row when signed out, leaving
    // 8 rows instead of 9.
    SettingsList(
        title = strings[R.string.aura_settings],
        onBack = onBack,
        items = listOfNotNull(
            if (signedIn) row(SettingsSection.ACCOUNT, R.string.aura_steam_account_settings, R.string.aura_account_details, Icons.Rounded.AccountCircle) else null,
            row(SettingsSection.CONTROLLER, R.string.aura_controller, R.string.aura_kbm_description, Icons.Rounded.SportsEsports),
            row(SettingsSection.VIBRATION, R.string.aura_vibration, R.string.aura_vibration_enable_description, Icons.Rounded.Vibration),
            row(SettingsSection.COMPONENT_UPDATES, R.string.aura_component_and_driver_updates, R.string.aura_check_for_updates_to_runtime_components_and, Icons.Rounded.SystemUpdate),
            row(SettingsSection.GAMES_MANAGEMENT, R.string.aura_games_management, R.string.aura_game_settings, Icons.Rounded.Games),
            row(SettingsSection.APPEARANCE, R.string.aura_appearance, R.string.aura_appearance_description, Icons.Rounded.Palette),
            row(SettingsSection.LANGUAGE, R.string.aura_language, R.string.aura_choose_language, Icons.Rounded.Language),
            row(SettingsSection.SOUND, R.string.aura_sound, R.string.aura_app_sound_effects_description, Icons.AutoMirrored.Rounded.VolumeUp),
            row(SettingsSection.ADVANCED, R.string.aura_advanced_mode, R.string.aura_runtime_settings, Icons.Rounded.DeveloperMode),
        ),
    )
}

/** Stability mode on or off; RuntimeController keeps the choice and applies it at launch. */
@Composable
private fun StabilitySettingsPage(viewModel: AppViewModel, onBack: () -> Unit) {
    val strings = rememberAppStrings()
    val runtime = viewModel.app.wineController
    // The title and the chosen mark both follow this value, so a click redraws them once
    // setStabilityMode updates the flow.
    val enabled by runtime.stabilityMode.collectAsState()
    // The title embeds the current On or Off, and initialKey points at the row whose key matches
    // the current value, "true" or "false".
    SettingsList(
        title = strings[R.string.aura_stability_mode, strings[if (enabled) R.string.aura_on else R.string.aura_off]],
        onBack = onBack,
        initialKey = enabled.toString(),
        items = listOf(true, false).map { value ->
            SettingsItem(
                key = value.toString(),
                title = strings[if (value) R.string.aura_on else R.string.aura_off],
                description = strings[R.string.aura_stability_mode_description],
                chosen = enabled == value,
                onClick = { runtime.setStabilityMode(value) },
            )
        },
    )
}
