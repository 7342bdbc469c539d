/*
 * Compose screen that lists every AppLanguage entry, marks the current one and applies a tapped
 * option's locale. If applying throws, it shows an error note in the footer.
 */
package aura.obfuscated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import dev.aura.console.R

@Composable
fun LanguageSettingsPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Keyed on context and configuration, so the current language is recomputed whenever either
    // changes.
    val language = remember(context, configuration) { AppLanguage.fromContext(context) }
    val strings = rememberAppStrings()
    var failed by remember { mutableStateOf(false) }
    SettingsList(
        title = strings.get(R.string.aura_language),
        onBack = onBack,
            initialKey = language.languageTag,
            items = AppLanguage.entries.map { option ->
                SettingsItem(
                    key = option.languageTag,
                    title = option.displayName,
                    description = strings.get(R.string.aura_choose_language),
                    chosen = language == option
                ) {
                    // Any exception from applyLocale is caught here and sets the flag, and a later
                    // successful pick clears it again.
                    failed = runCatching { applyLocale(context, option) }.isFailure
                }
            },
            footer = {
                if (failed) {
                    SettingsNote(strings.get(R.string.aura_could_not_change_the_language_please_try), error = true)
                }
            }
    )
}
