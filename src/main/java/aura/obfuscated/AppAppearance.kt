/*
 * Keeps the app's theme mode as an integer in a private SharedPreferences file and exposes it to
 * Compose as observable state. The settings page reads the mode through rememberAppAppearance and
 * writes through savePreference; each write fires the registered change listener, which updates
 * the state and recomposes every reader.
 */
package aura.obfuscated

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BrightnessAuto
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.edit
import dev.aura.console.R

const val THEME_PREF_KEY = "app_theme"

/**
 * Returns the saved theme mode and follows later changes to the stored preference.
 */
@Composable
internal fun rememberAppAppearance(): ThemeMode {
    val context = LocalContext.current
    val prefs = remember(context) { getPrefs(context) }
    // The stored integer is read with -1 when the key is absent, and ThemeMode.fromValue turns it
    // into a mode.
    val themeState = remember(prefs) { mutableStateOf(ThemeMode.fromValue(prefs.getInt(THEME_PREF_KEY, -1))) }

    DisposableEffect(prefs) {
        val onChanged = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, key ->
            if (key == THEME_PREF_KEY) {
                themeState.value = ThemeMode.fromValue(sharedPrefs.getInt(THEME_PREF_KEY, -1))
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(onChanged)
        // Reading again after registering catches a write made between the first read and
        // registration.
        themeState.value = ThemeMode.fromValue(prefs.getInt(THEME_PREF_KEY, -1))

        // Unregistering when prefs changes or the composable leaves stops a stale listener from
        // updating forgotten state.
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(onChanged)
        }
    }

    return themeState.value
}

internal fun themeModeLabel(mode: ThemeMode): Int = when (mode) {
    ThemeMode.SYSTEM -> R.string.aura_appearance_system
    ThemeMode.LIGHT -> R.string.aura_appearance_light
    ThemeMode.DARK -> R.string.aura_appearance_dark
}

/**
 * Reads and writes both go through this one file, named from the package name and opened on the
 * application context.
 */
private fun getPrefs(context: Context): SharedPreferences {
    return context.applicationContext.getSharedPreferences(
        context.packageName + "_preferences",
        Context.MODE_PRIVATE,
    )
}

private fun savePreference(context: Context, mode: ThemeMode) {
    getPrefs(context).edit {
        putInt(THEME_PREF_KEY, mode.value)
    }
}

@Composable
internal fun AppearanceSettingsPage(onBack: () -> Unit) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val currentMode = rememberAppAppearance()

    SettingsList(
        title = strings(R.string.aura_appearance),
        initialKey = currentMode.name,
        onBack = onBack,
        items = listOf(ThemeMode.DARK, ThemeMode.LIGHT, ThemeMode.SYSTEM).map { mode ->
            SettingsItem(
                key = mode.name,
                title = strings(themeModeLabel(mode)),
                description = strings(R.string.aura_appearance_description),
                icon = when (mode) {
                    ThemeMode.SYSTEM -> Icons.Rounded.BrightnessAuto
                    ThemeMode.LIGHT -> Icons.Rounded.LightMode
                    ThemeMode.DARK -> Icons.Rounded.DarkMode
                },
                chosen = currentMode == mode,
                onClick = { savePreference(context, mode) },
            )
        },
    )
}
