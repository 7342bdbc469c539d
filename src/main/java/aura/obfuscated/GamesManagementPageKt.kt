/*
 * Renders the per-game settings screens: a focusable list of games, a summary page of one game's
 * per-game options, and a choice page for a single option. GamesManagementPage picks the screen
 * from destination.page and, for option pages, finds the game whose id matches
 * destination.argument. Options are read from envHelper by game id. Every choice row saves a
 * modified copy of PerGameOptions through onSave, and the store's flow then triggers a reload.
 * Navigation goes back out through onSelect as a section plus the game id string, so every
 * sub-page stays tied to the same game.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.winlator.core.PerGameLaunch
import com.winlator.core.PerGameOptions

import dev.aura.console.R

@Composable
fun GamesManagementPage(
    viewModel: AppViewModel,
    destination: SettingsDestination,
    onBack: () -> Unit,
    onSelect: (SettingsSection, String) -> Unit,
) {
    // The game is looked up in filteredGames, not in a full list, so a game absent from that flow
    // shows the missing-settings note instead of its options.
    val games by viewModel.filteredGames.collectAsStateWithLifecycle()
    val optionsStore = viewModel.app.wineController.envHelper
    // storedOptions is never read directly; it only serves as a remember key so that each emission
    // from the store re-runs load below.
    val storedOptions by optionsStore.optionsFlow().collectAsStateWithLifecycle()
    when (destination.page) {
        SettingsSection.GAMES_MANAGEMENT -> {
            // The list passes the chosen game's id as text, for example id 42 becomes the argument
            // "42", which the else branch parses back.
            ManagedGamesList(games, onBack) { onSelect(SettingsSection.GAME_OPTIONS, it.id.toString()) }
        }
        else -> {
            val page = destination.page
            // A non-numeric argument gives null, and no game matches it, so it ends in the
            // missing-game branch.
            val gameId = destination.argument.toIntOrNull()
            val game = games.firstOrNull { it.id == gameId }
            // For an unknown game an empty list with a note is drawn and composition returns
            // early, so nothing after this block runs.
            if (game == null) {
                val strings = rememberAppStrings()
                SettingsList(emptyList(), strings.getFormattedString(R.string.aura_games_management), onBack) {
                    SettingsNote(strings.getFormattedString(R.string.aura_game_settings_missing))
                }
                return
            }
            // Keying on storedOptions means a save that changes the store's flow reloads the
            // options, so the page shows the saved value after a click.
            val options = remember(storedOptions, game.id, game.executable) {
                optionsStore.load(game.id)
            }
            GameOptionsPage(
                title = game.name,
                options = options,
                onSave = { optionsStore.save(game.id, it) },
                page = page,
                showSkipSteamClient = !game.isInvalidId && !game.localInstaller,
                onBack = onBack,
                showSouthParkLowVa = !game.localInstaller && LowAddressPatcher2.isTargetExe(game.executable),
                onSelect = { onSelect(it, game.id.toString()) },
            )
        }
    }
}

/**
 * Draws a heading row with a back button, one row per game keyed by its id, and a note when there
 * are no games, restoring keyboard focus to the last focused game.
 */
@Composable
fun ManagedGamesList(games: List<Game>, onBack: () -> Unit, onSelect: (Game) -> Unit) {
    val strings = rememberAppStrings()
    val active = LocalActive.current
    val inputModeManager = LocalInputModeManager.current
    // focusId starts at 0 and is saveable, so the last focused game survives leaving and returning
    // to this list; an id no longer present falls back to the first game.
    var focusId by rememberSaveable { mutableIntStateOf(0) }
    val ids = games.map(Game::id)
    // Requesters are rebuilt whenever the id list changes, so every row key has a matching
    // requester and getValue below finds one for each game.
    val requesters = remember(ids) { ids.associateWith { FocusRequester() } }
    val headerRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // With keyboard input, focus the last focused game (or the first one, or the heading if the list is empty),
    // scrolling it into view first when it is not visible.
    LaunchedEffect(active, ids, inputModeManager.inputMode) {
        // Focus is moved only while this screen is active and input is in keyboard mode; in touch
        // mode nothing is focused.
        if (!active || inputModeManager.inputMode != InputMode.Keyboard) return@LaunchedEffect
        val id = focusId.takeIf { it in ids } ?: ids.firstOrNull()
        if (id == null) {
            // Waits for the next frame before requesting focus on the heading.
            withFrameNanos { }
            headerRequester.requestFocus()
            return@LaunchedEffect
        }
        // +1 skips the heading item.
        val index = ids.indexOf(id) + 1
        // Scrolling happens only when the target row is off screen, so a visible row does not
        // jump.
        if (listState.layoutInfo.visibleItemsInfo.none { it.key == id }) listState.scrollToItem(index)
        // Waits a frame after any scroll before requesting focus on the row.
        withFrameNanos { }
        requesters.getValue(id).requestFocus()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item(key = "heading") {
            Row(
                modifier = Modifier.settingsTextInsets().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SettingsIconButton(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    strings.getFormattedString(R.string.aura_back),
                    onBack,
                    Modifier.focusRequester(headerRequester),
                )
                Text(
                    strings.getFormattedString(R.string.aura_games_management),
                    modifier = Modifier.padding(start = 8.dp),
                    color = headerColor(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Rows are keyed by game id, which matches the keys checked in visibleItemsInfo above;
        // games flagged isInvalidId are labelled "Local".
        items(games, key = { it.id }) { game ->
            SettingsOption(
                title = game.name,
                description = if (game.isInvalidId) "Local" else "Steam",
                clickLabel = strings.getFormattedString(R.string.aura_game_settings),
                icon = Icons.Rounded.Tune,
                modifier = Modifier
                    .focusRequester(requesters.getValue(game.id))
                    .onFocusChanged { if (active && it.isFocused) focusId = game.id },
                onClick = {
                    focusId = game.id
                    onSelect(game)
                },
            )
        }
        // The empty note is a separate keyed item after the heading, so the heading stays first
        // and receives focus when there are no games.
        if (games.isEmpty()) {
            item(key = "empty") {
                Column(
                    modifier = Modifier.settingsTextInsets().padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SettingsNote(strings.getFormattedString(R.string.aura_games_management_empty))
                }
            }
        }
    }
}

/**
 * Shows either the option summary, when page is GAME_OPTIONS, or the choice list for one option
 * section, where tapping a row saves at once.
 */
@Composable
fun GameOptionsPage(
    title: String,
    options: PerGameOptions,
    onSave: (PerGameOptions) -> Unit,
    page: SettingsSection,
    showSkipSteamClient: Boolean,
    onBack: () -> Unit,
    showSouthParkLowVa: Boolean = false,
    onSelect: (SettingsSection) -> Unit,
) {
    val strings = rememberAppStrings()
    // Null option values mean no per-game value is set and are all shown with this inherit label.
    val inherit = strings.getFormattedString(R.string.aura_game_settings_inherit)

    // Formats a nullable flag: true or false become the on or off string, and null becomes the
    // inherit label.
    fun onOff(value: Boolean?): String =
        value?.let { strings.getFormattedString(if (it) R.string.aura_on else R.string.aura_off) } ?: inherit

    // Frame rate 0 is shown as unlimited and other values as text, for example 60 becomes "60
    // FPS".
    fun rate(value: Int?): String = when (value) {
        null -> inherit
        0 -> strings.getFormattedString(R.string.aura_game_unlimited)
        else -> "$value FPS"
    }

    // A thread count of 0 is shown as automatic, and any other number is shown as it is.
    fun threads(value: Int?): String = when (value) {
        null -> inherit
        0 -> strings.getFormattedString(R.string.aura_performance_auto)
        else -> value.toString()
    }

    if (page == SettingsSection.GAME_OPTIONS) {
        val items = buildList {
            add(settingItem(strings, onSelect, SettingsSection.GAME_STABILITY, onOff(options.stability)))
            // The stored size uses a plain x, which is shown as a multiplication sign, for example
            // "1280x720" becomes "1280×720".
            add(settingItem(strings, onSelect, SettingsSection.GAME_RESOLUTION, options.screenSize?.replace('x', '×') ?: inherit))
            add(settingItem(strings, onSelect, SettingsSection.GAME_FRAME_RATE, rate(options.frameRate)))
            add(settingItem(strings, onSelect, SettingsSection.GAME_ESYNC, onOff(options.esync)))
            add(settingItem(strings, onSelect, SettingsSection.GAME_COMPILER_THREADS, threads(options.compilerThreads)))
            add(settingItem(strings, onSelect, SettingsSection.GAME_SINGLE_PLAYER, onOff(options.singlePlayer)))
            // The skip-client row appears only when the caller allows it for this game.
            if (showSkipSteamClient) {
                add(settingItem(strings, onSelect, SettingsSection.GAME_SKIP_STEAM_CLIENT, onOff(options.skipSteamClient)))
            }
            // The row also appears when the option is already on, so it can still be switched off
            // when the executable no longer matches.
            if (showSouthParkLowVa || options.southParkLowVa) {
                add(settingItem(strings, onSelect, SettingsSection.GAME_SOUTHPARK_LOW_VA, onOff(options.southParkLowVa)))
            }
            add(SettingsItem(
                key = "reset",
                title = strings.getFormattedString(R.string.aura_game_settings_reset),
                description = strings.getFormattedString(R.string.aura_game_settings_reset_description),
                onClick = { onSave(PerGameOptions()) },
            ))
        }
        SettingsList(items, title, onBack) {
            SettingsNote(strings.getFormattedString(R.string.aura_game_settings_next_launch))
        }
        // Returning here keeps the choice-page code below from composing on the summary page.
        return
    }

    // The selected row is whichever value the options currently hold; each row is keyed by its value.
    val description = strings.getFormattedString(when (page) {
        SettingsSection.GAME_STABILITY -> R.string.aura_game_stability_description
        SettingsSection.GAME_RESOLUTION -> R.string.aura_game_resolution_description
        SettingsSection.GAME_FRAME_RATE -> R.string.aura_game_frame_rate_description
        SettingsSection.GAME_ESYNC -> R.string.aura_game_esync_description
        SettingsSection.GAME_COMPILER_THREADS -> R.string.aura_compiler_threads_description
        SettingsSection.GAME_SKIP_STEAM_CLIENT -> R.string.aura_game_skip_steam_client_description
        SettingsSection.GAME_SOUTHPARK_LOW_VA -> R.string.aura_game_southpark_low_va_description
        else -> R.string.aura_game_single_player_description
    })
    // The current value is paired with its choices so that it can set the list's initial key
    // below.
    val (current, choices) = when (page) {
        SettingsSection.GAME_STABILITY -> options.stability to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(null, false, true),
            current = options.stability,
            label = ::onOff,
            select = { options.copy(stability = it) },
        )
        // The first choice is null, shown as the inherit row, followed by the sizes from
        // PerGameLaunch.screenChoices.
        SettingsSection.GAME_RESOLUTION -> options.screenSize to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(null) + PerGameLaunch.screenChoices,
            current = options.screenSize,
            label = { it?.replace('x', '×') ?: inherit },
            select = { options.copy(screenSize = it) },
        )
        SettingsSection.GAME_FRAME_RATE -> options.frameRate to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(null) + PerGameLaunch.frameRateChoices,
            current = options.frameRate,
            label = ::rate,
            select = { options.copy(frameRate = it) },
        )
        SettingsSection.GAME_ESYNC -> options.esync to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(null, false, true),
            current = options.esync,
            label = ::onOff,
            select = { options.copy(esync = it) },
        )
        SettingsSection.GAME_COMPILER_THREADS -> options.compilerThreads to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(null) + PerGameLaunch.threadChoices,
            current = options.compilerThreads,
            label = ::threads,
            select = { options.copy(compilerThreads = it) },
        )
        // These boolean sections offer only false and true, with no inherit row.
        SettingsSection.GAME_SKIP_STEAM_CLIENT -> options.skipSteamClient to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(false, true),
            current = options.skipSteamClient,
            label = { onOff(it) },
            select = { options.copy(skipSteamClient = it) },
        )
        SettingsSection.GAME_SOUTHPARK_LOW_VA -> options.southParkLowVa to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(false, true),
            current = options.southParkLowVa,
            label = { onOff(it) },
            select = { options.copy(southParkLowVa = it) },
        )
        else -> options.singlePlayer to buildOptionChoices(
            description = description,
            onSave = onSave,
            values = listOf(false, true),
            current = options.singlePlayer,
            label = { onOff(it) },
            select = { options.copy(singlePlayer = it) },
        )
    }
    // The initial key is built the same way as the row keys in buildOptionChoices, so null maps to
    // "inherit" and a frame rate of 60 maps to "60", and the list starts on the chosen row.
    SettingsList(choices, "$title · ${settingTitle(strings, page)}", onBack, initialKey = (current ?: "inherit").toString()) {
        SettingsNote(strings.getFormattedString(R.string.aura_game_settings_next_launch))
    }
}

/**
 * Any section not listed here falls to the single-player title, which is also what the
 * single-player page uses.
 */
fun settingTitle(strings: AppStrings, page: SettingsSection): String = strings.getFormattedString(when (page) {
    SettingsSection.GAME_STABILITY -> R.string.aura_game_stability
    SettingsSection.GAME_RESOLUTION -> R.string.aura_game_resolution
    SettingsSection.GAME_FRAME_RATE -> R.string.aura_game_frame_rate
    SettingsSection.GAME_ESYNC -> R.string.aura_game_esync
    SettingsSection.GAME_COMPILER_THREADS -> R.string.aura_compiler_threads
    SettingsSection.GAME_SKIP_STEAM_CLIENT -> R.string.aura_game_skip_steam_client
    SettingsSection.GAME_SOUTHPARK_LOW_VA -> R.string.aura_game_southpark_low_va
    else -> R.string.aura_game_single_player
})

/**
 * Builds a summary row keyed by the section's enum name; the row shows the formatted value and
 * opens that section's choice page.
 */
fun settingItem(
    strings: AppStrings,
    onSelect: (SettingsSection) -> Unit,
    section: SettingsSection,
    value: String,
): SettingsItem = SettingsItem(
    key = section.name,
    title = settingTitle(strings, section),
    description = value,
    onClick = { onSelect(section) },
)

/**
 * Builds one choice row per value. The title comes from [label], the description is the setting's own
 * description, and each row saves the result of [select] through [onSave].
 */
fun <T> buildOptionChoices(
    description: String,
    onSave: (PerGameOptions) -> Unit,
    values: List<T>,
    current: T,
    label: (T) -> String,
    select: (T) -> PerGameOptions,
): List<SettingsItem> = values.map { value ->
    SettingsItem(
        key = (value ?: "inherit").toString(),
        title = label(value),
        description = description,
        chosen = current == value,
        onClick = { onSave(select(value)) },
    )
}
