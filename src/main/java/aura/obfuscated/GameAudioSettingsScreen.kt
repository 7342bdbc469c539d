/*
 * Builds two Compose settings pages for game audio, a backend picker and a latency picker, which
 * both read the same audio uiState collected with lifecycle awareness. Choices are written back
 * through the view model's setters, and the new state flows back in through that collected state.
 * On both pages, every option is disabled while the state reports a change in progress. Each
 * page's footer shows a general notes line, plus the state's error when there is one. The backend
 * page opens the latency page through the onLatency callback.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.winlator.core.AudioBackend
import dev.aura.console.R

@Composable
fun renderSettingsPage(
    viewModel: GameDownloadViewModel,
    onBack: () -> Unit,
    onLatency: () -> Unit
) {
    val strings = rememberAppStrings()
    val stateFlow = viewModel.app.settings.audio.uiState.collectAsStateWithLifecycle()
    // A Unit key makes the refresh run once when the page enters composition, not again on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.app.settings.audio.refresh() }

    val title = strings.getFormattedString(R.string.aura_game_audio)
    // The current backend's id matches the key given to that backend's item below.
    val held = pageState(stateFlow).backend.getId()

    val backend = AudioBackend.entries.map { option ->
        val description = when (option) {
            AudioBackend.DIRECT_AUDIO -> R.string.aura_audio_direct
            AudioBackend.ALSA -> R.string.aura_audio_alsa
            AudioBackend.ALSA_REFLECTOR -> R.string.aura_audio_reflector
            AudioBackend.PULSE_AUDIO -> R.string.aura_audio_pulse
        }

        SettingsItem(
            key = option.getId(),
            title = option.getTitle(),
            description = strings.getFormattedString(description),
            enabled = !pageState(stateFlow).changing,
            chosen = option == pageState(stateFlow).backend,
            onClick = { selectBackend(viewModel, option) }
        )
    }

    // The latency entry is disabled while a change is pending or when DIRECT_AUDIO is the selected
    // backend, so picking DIRECT_AUDIO greys it out.
    val latencyItem = SettingsItem(
        key = "latency",
        title = strings.getFormattedString(R.string.aura_audio_latency),
        description = strings.getFormattedString(
            R.string.aura_audio_latency_value,
            pageState(stateFlow).latencyMillis
        ),
        enabled = !pageState(stateFlow).changing && pageState(stateFlow).backend != AudioBackend.DIRECT_AUDIO,
        onClick = { runCallback(onLatency) }
    )

    // The latency entry always comes after every backend option.
    val items = backend + latencyItem

    SettingsList(items, title, onBack, held, footer = { renderNotesSection(strings, stateFlow) })
}

@Composable
fun renderLatencyPage(
    viewModel: GameDownloadViewModel,
    onBack: () -> Unit
) {
    val strings = rememberAppStrings()
    val stateFlow = viewModel.app.settings.audio.uiState.collectAsStateWithLifecycle()

    val title = strings.getFormattedString(R.string.aura_audio_latency)
    // Item keys are the values as strings, such as "64", so a stored latency outside the list,
    // such as 100, leaves no item marked chosen.
    val held = latencyPageState(stateFlow).latencyMillis.toString()

    val items = listOf(16, 32, 64, 128, 200).map { value ->
        SettingsItem(
            key = value.toString(),
            title = strings.getFormattedString(
                R.string.aura_audio_latency_value,
                value
            ),
            description = strings.getFormattedString(
                if (value == 64) {
                    // Only 64 gets the recommended text, and the other four values get the
                    // tradeoff text.
                    R.string.aura_audio_latency_recommended
                } else {
                    R.string.aura_audio_latency_tradeoff
                }
            ),
            enabled = !latencyPageState(stateFlow).changing,
            chosen = value == latencyPageState(stateFlow).latencyMillis,
            onClick = { setLatency(viewModel, value) }
        )
    }

    SettingsList(items, title, onBack, held, footer = { renderLatencyNotes(strings, stateFlow) })
}

@Composable
private fun ColumnScope.renderLatencyNotes(
    strings: LocalizedStrings,
    stateFlow: State<GameAudioState>
) {
    SettingsNote(strings.getFormattedString(R.string.aura_audio_notes))
    // The error is shown as a second note with the flag set to true.
    latencyPageState(stateFlow).error?.let { message ->
        SettingsNote(strings.localize(message), true)
    }
}

@Composable
private fun ColumnScope.renderNotesSection(
    strings: LocalizedStrings,
    stateFlow: State<GameAudioState>
) {
    SettingsNote(strings.getFormattedString(R.string.aura_audio_notes))
    pageState(stateFlow).error?.let { message ->
        SettingsNote(strings.localize(message), true)
    }
}

private fun selectBackend(viewModel: GameDownloadViewModel, value: AudioBackend) = viewModel.setAudioBackend(value)

private fun setLatency(viewModel: GameDownloadViewModel, milliseconds: Int) = viewModel.setAudioLatency(milliseconds)

/**
 * Reading stateFlow.value during composition subscribes the caller, so each use here recomposes
 * when the audio state changes.
 */
private fun pageState(stateFlow: State<GameAudioState>): GameAudioState =
    stateFlow.value


private fun latencyPageState(stateFlow: State<GameAudioState>): GameAudioState =
    stateFlow.value


private fun runCallback(callback: () -> Unit) = callback()
