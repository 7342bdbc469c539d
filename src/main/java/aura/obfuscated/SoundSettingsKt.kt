/*
 * Compose settings screen with a single row that toggles app sound effects, backed by
 * SharedPreferences through SoundSettings. rememberAppSoundEnabled mirrors the stored flag in
 * Compose state and listens for preference changes. When the row's click handler writes the
 * flipped value, the listener updates the state and the page recomposes with the new title and
 * icon. PreferenceListenerHandle ties the listener to the effect's lifetime and unregisters it
 * when the preferences object changes or the composable leaves.
 */
package aura.obfuscated

import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dev.aura.console.R

@Composable
fun rememberAppSoundEnabled(): Boolean {
    val context = LocalContext.current
    val preferences = remember(context) { SoundSettings.getPreferences(context) }
    // The state is kept across recompositions and is recreated only when a different preferences
    // object is returned.
    val enabled = remember(preferences) { mutableStateOf(SoundSettings.isSoundEnabled(preferences)) }

    DisposableEffect(preferences) {
        // A null key means the preferences were cleared, so the value is re-read as well.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == null || key == "appSoundEffects") {
                // Reads from the callback's preferences; changes to other keys leave the state
                // untouched.
                enabled.value = SoundSettings.isSoundEnabled(prefs!!)
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Re-read after registering, so a write made between the first read and registration is
        // not missed.
        enabled.value = SoundSettings.isSoundEnabled(preferences)

        // Returning the handle makes dispose unregister this exact listener. It also keeps the
        // listener strongly referenced, since SharedPreferences holds listeners only weakly.
        PreferenceListenerHandle(preferences, listener)
    }
    return enabled.value
}

private class PreferenceListenerHandle(
    val preferences: SharedPreferences,
    val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}

@Composable
fun SoundSettingsPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember(context) { SoundSettings.getPreferences(context) }
    val soundEnabled = rememberAppSoundEnabled()
    val strings = rememberAppStrings()

    // Title and icon both follow soundEnabled, so they change after each toggle's recomposition.
    val item = SettingsItem(
        key = "app-effects",
        title = strings.getFormattedString(R.string.aura_app_sound_effects) + " · " + strings.getFormattedString(
            if (soundEnabled) R.string.aura_on else R.string.aura_off
        ),
        description = strings.getFormattedString(R.string.aura_app_sound_effects_description),
        icon = if (soundEnabled) Icons.AutoMirrored.Rounded.VolumeUp else Icons.AutoMirrored.Rounded.VolumeOff,
        onClick = remember(preferences) {
            {
                // Flips the stored value rather than the captured soundEnabled. This lambda is
                // remembered per preferences and would otherwise see a stale flag.
                SoundSettings.setSoundEnabled(
                    preferences,
                    !SoundSettings.isSoundEnabled(preferences),
                )
            }
        }
    )

    SettingsList(
        items = listOf(item),
        title = strings.getFormattedString(R.string.aura_sound),
        onBack = onBack,
    )
}
