/*
 * Shows the game-vibration settings screen and keeps it in step with the shared preferences that
 * store those settings. rememberGameVibrationOptions reads the options, listens for relevant
 * preference changes and re-reads them, so the screen recomposes with current values. The page
 * never edits its own copy of the options: every click writes through a GamepadVibrationSettings
 * setter, and the listener brings the new value back into the UI. A GamepadRumbleController runs
 * the test action; it is closed on disposal and marked active only while the app is visible and
 * the lifecycle is at least RESUMED. The section argument picks the output list, the strength list
 * or the main list.
 */
package aura.obfuscated

import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.winlator.inputcontrols.GamepadRumbleController
import com.winlator.inputcontrols.GamepadVibrationOptions
import com.winlator.inputcontrols.GamepadVibrationSettings
import com.winlator.inputcontrols.VibrationOutput
import dev.aura.console.R

/**
 * Returns options held in Compose state that is replaced by a fresh read whenever a preference key
 * accepted by relevant changes, so callers recompose without polling.
 */
@Composable
internal fun rememberGameVibrationOptions(): GamepadVibrationOptions {
    val context = LocalContext.current
    val preferences = remember(context) { GamepadVibrationSettings.preferences(context) }
    // Keyed on preferences, so a different preferences object starts again from a fresh read
    // instead of keeping stale options.
    var options by remember(preferences) { mutableStateOf(GamepadVibrationSettings.read(preferences)) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (GamepadVibrationSettings.relevant(key)) options = GamepadVibrationSettings.read(preferences)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reading again after registering catches a write made between the first read and the
        // registration, which the listener would not report.
        options = GamepadVibrationSettings.read(preferences)
        // Unregistering on dispose stops the listener from writing into state of a composition
        // that has left.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return options
}

/**
 * Maps each output to its name resource; the when covers every entry, so adding an output forces a
 * case here.
 */
internal fun VibrationOutput.label(): Int =
    when (this) {
        VibrationOutput.AUTO -> R.string.aura_vibration_auto
        VibrationOutput.CONTROLLER -> R.string.aura_vibration_controller
        VibrationOutput.PHONE -> R.string.aura_vibration_phone
    }

/** What each output does, shown under its name. */
internal fun VibrationOutput.description(): Int =
    when (this) {
        VibrationOutput.AUTO -> R.string.aura_vibration_auto_description
        VibrationOutput.CONTROLLER -> R.string.aura_vibration_controller_description
        VibrationOutput.PHONE -> R.string.aura_vibration_phone_description
    }

/**
 * Writes are picked up through rememberGameVibrationOptions. currentOutput is the device that will
 * actually rumble, and it is recomputed whenever the options, the active device or
 * testRequestToken change.
 */
@Composable
internal fun VibrationSettingsPage(
    viewModel: AppViewModel,
    section: SettingsSection,
    onBack: () -> Unit,
    onOpen: (SettingsSection) -> Unit
) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val appVisible = LocalActive.current
    val preferences = remember(context) { GamepadVibrationSettings.preferences(context) }
    val options = rememberGameVibrationOptions()
    val state by viewModel.app.appSettings.state.collectAsStateWithLifecycle()
    val activeController = state.activeDevice

    // Bumped to force the selectedOutput recompute.
    var testRequestToken by remember { mutableIntStateOf(0) }
    // Set when the last test reported that it could not run.
    var commandRejected by remember { mutableStateOf(false) }

    // The controller's state callback bumps the token so currentOutput is recomputed, and it
    // clears any earlier rejection note.
    val controller = remember(context, preferences) {
        GamepadRumbleController(
            context = context,
            preferences = preferences,
            onStateChanged = {
                testRequestToken += 1
                commandRejected = false
            }
        )
    }
    // Kept apart from the next effect so the controller is closed only when it is replaced or the
    // page leaves, not on each visibility or lifecycle change.
    DisposableEffect(controller) { onDispose { controller.close() } }
    // Restarts when appVisible changes. The observer re-evaluates on every lifecycle event, so
    // once the state falls below RESUMED the controller is switched off.
    DisposableEffect(controller, lifecycle, appVisible) {
        val observer = LifecycleEventObserver { _, _ ->
            controller.setActive(appVisible && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycle.addObserver(observer)
        // Sets the starting value directly instead of depending on events delivered when the
        // observer is added.
        controller.setActive(appVisible && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycle.removeObserver(observer)
            // Deactivates on dispose, so a restart or exit never leaves the controller marked
            // active.
            controller.setActive(false)
        }
    }
    // Re-read whenever the options, the active device or the request token change.
    val currentOutput = remember(
        controller,
        options,
        activeController,
        testRequestToken
    ) {
        // The descriptor is null when there is no active device; a null result means no output is
        // usable and is shown as unavailable below.
        controller.selectedOutput(activeController?.descriptor)
    }
    // Labels the resolved device, not the saved choice: AUTO that resolves to a controller reads
    // as the controller label.
    val currentLabel = when {
        currentOutput == null -> strings[R.string.aura_vibration_unavailable]
        currentOutput.isController -> strings[R.string.aura_vibration_controller]
        else -> strings[R.string.aura_vibration_phone]
    }

    when (section) {
        SettingsSection.VIBRATION_OUTPUT -> {
            // One row per VibrationOutput entry. A click only writes the preference, and the
            // chosen mark moves when the listener refreshes options.
            SettingsList(
                title = strings[R.string.aura_vibration_output],
                items = VibrationOutput.entries.map { output ->
                    SettingsItem(
                        key = output.name,
                        title = strings[output.label()],
                        description = strings[output.description()],
                        onClick = { GamepadVibrationSettings.setOutput(preferences, output) },
                        chosen = options.output == output,
                        icon = Icons.Rounded.Vibration
                    )
                },
                onBack = onBack,
                initialKey = options.output.name,
                footer = { SettingsNote(strings[R.string.aura_vibration_detection_note]) }
            )
        }
        SettingsSection.VIBRATION_STRENGTH -> {
            // Eleven steps: 0, 10, through 100. A stored strength such as 35 matches no row, so no
            // row is marked chosen.
            val strengths = (0..100 step 10)
            SettingsList(
                title = strings[R.string.aura_vibration_strength],
                items = strengths.map { strength ->
                    SettingsItem(
                        key = strength.toString(),
                        title = "$strength%",
                        description = strings[R.string.aura_vibration_strength_description],
                        onClick = { GamepadVibrationSettings.setStrength(preferences, strength) },
                        chosen = options.strength == strength,
                        icon = Icons.Rounded.Vibration
                    )
                },
                onBack = onBack,
                initialKey = options.strength.toString()
            )
        }
        else -> {
            // Names the saved output choice for the summary row, as opposed to currentLabel, which
            // names the resolved device.
            val outputLabel = strings[
                when (options.output) {
                    VibrationOutput.AUTO -> R.string.aura_vibration_auto
                    VibrationOutput.CONTROLLER -> R.string.aura_vibration_controller
                    VibrationOutput.PHONE -> R.string.aura_vibration_phone
                }
            ]
            // Toggle, strength and output rows lead into sub-pages or preference writes. The test
            // row is enabled only when vibration is on, strength is above 0 and an output
            // resolved. For example, strength 0 greys it out. The toggle reads the stored value
            // rather than options, so two quick taps flip twice even before recomposition.
            SettingsList(
                title = strings[R.string.aura_vibration],
                items = listOf(
                    SettingsItem(
                        key = "enabled",
                        title = "${strings[R.string.aura_game_vibration]} · ${
                            strings[if (options.enabled) R.string.aura_on else R.string.aura_off]
                        }",
                        description = strings[R.string.aura_vibration_enable_description],
                        onClick = {
                            GamepadVibrationSettings.setEnabled(
                                preferences,
                                !GamepadVibrationSettings.read(preferences).enabled
                            )
                        },
                        icon = Icons.Rounded.Vibration
                    ),
                    SettingsItem(
                        key = "strength",
                        title = "${strings[R.string.aura_vibration_strength]} · ${options.strength}%",
                        description = strings[R.string.aura_vibration_strength_description],
                        onClick = { onOpen(SettingsSection.VIBRATION_STRENGTH) }
                    ),
                    SettingsItem(
                        key = "output",
                        title = "${strings[R.string.aura_vibration_output]} · $outputLabel",
                        description = strings[options.output.description()],
                        onClick = { onOpen(SettingsSection.VIBRATION_OUTPUT) }
                    ),
                    SettingsItem(
                        key = "test",
                        title = strings[R.string.aura_vibration_test],
                        description = strings[R.string.aura_vibration_current_output, currentLabel],
                        enabled = options.enabled && options.strength > 0 && currentOutput != null,
                        onClick = {
                            commandRejected = !controller.test(activeController?.descriptor)
                            // Force a refresh so the output label re-reads after the test.
                            testRequestToken += 1
                        },
                        icon = Icons.Rounded.Vibration
                    )
                ),
                onBack = onBack,
                footer = {
                    if (activeController != null) {
                        // Names the active device only when one is present; the output note below
                        // always appears.
                        SettingsNote(
                            strings[R.string.aura_vibration_current_controller, activeController.name]
                        )
                    }
                    SettingsNote(strings[R.string.aura_vibration_current_output, currentLabel])
                    if (currentOutput != null && !currentOutput.amplitudeControl) {
                        // Shown only when the resolved output reports no amplitude control.
                        SettingsNote(strings[R.string.aura_vibration_fixed_strength])
                    }
                    SettingsNote(strings[R.string.aura_vibration_detection_note])
                    if (commandRejected) {
                        // The error note stays until the controller's state callback clears
                        // commandRejected or a later test succeeds, because the test click sets it
                        // to the inverse of test's result.
                        SettingsNote(
                            strings[R.string.aura_vibration_test_failed],
                            error = true
                        )
                    }
                }
            )
        }
    }
}
