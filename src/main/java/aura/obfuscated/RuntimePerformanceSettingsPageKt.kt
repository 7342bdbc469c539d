/*
 * Shows the runtime performance settings. RuntimePerformanceSettingsPage collects the current
 * RuntimeTuningOptions from the store as lifecycle-aware state and passes them, with the store's
 * saveOptions, to RuntimePerformanceOptionsPage. That page draws either the compiler-thread picker
 * or the main list, depending on section. Every edit builds a new options value with copy and
 * hands it to updateOptions, so the screen changes only when the store emits the saved value back.
 */
package aura.obfuscated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.winlator.core.RuntimeTuning
import com.winlator.core.RuntimeTuningOptions
import dev.aura.console.R

@Composable
internal fun RuntimePerformanceSettingsPage(
    viewModel: AppViewModel,
    section: SettingsSection,
    onBack: () -> Unit,
    openSection: (SettingsSection?) -> Unit,
) {
    // The shortcutHelper object acts as the tuning store here: its options flow is read, and its
    // saveOptions receives edits.
    val tuningStore = viewModel.app.wineController.shortcutHelper
    // Collection pauses while the lifecycle is below STARTED, and each newly emitted value
    // recomposes the page.
    val performanceO by tuningStore.options.collectAsStateWithLifecycle()
    RuntimePerformanceOptionsPage(
        options = performanceO,
        updateOptions = tuningStore::saveOptions,
        section = section,
        onBack = onBack,
        openSection = openSection,
    )
}

/**
 * Holds no state of its own, so any options value and callback can drive it.
 */
@Composable
internal fun RuntimePerformanceOptionsPage(
    options: RuntimeTuningOptions,
    updateOptions: (RuntimeTuningOptions) -> Unit,
    section: SettingsSection,
    onBack: () -> Unit,
    openSection: (SettingsSection) -> Unit,
) {
    val strings = rememberAppStrings()
    // The compiler-thread section replaces the main list entirely; any other section shows the
    // main list.
    if (section == SettingsSection.COMPILER_THREADS) {
        SettingsList(
            title = strings.getFormattedString(R.string.aura_compiler_threads),
            onBack = onBack,
            initialKey = options.compilerThreads.toString(),
            items = buildList {
                // Each choice is converted to Int, and its string form becomes the row key. This
                // matches initialKey, which is built from compilerThreads, so the current value is
                // the preselected row. For example, 4 gives key "4" and is chosen when
                // compilerThreads is 4.
                for (number in RuntimeTuning.compilerChoices) {
                    val threads = number.toInt()
                    add(
                        SettingsItem(
                            key = threads.toString(),
                            // 0 lets the runtime pick the thread count
                            title = if (threads == 0) {
                                strings.getFormattedString(R.string.aura_performance_auto)
                            } else {
                                threads.toString()
                            },
                            description = strings.getFormattedString(R.string.aura_compiler_threads_description),
                            chosen = options.compilerThreads == threads,
                            onClick = {
                                updateOptions(options.copy(compilerThreads = threads))
                            },
                        ),
                    )
                }
            },
            footer = {
                SettingsNote(
                    text = strings.getFormattedString(R.string.aura_performance_next_launch),
                )
            },
        )
        // Returning here keeps the main list from also being emitted in the same composition.
        return
    }

    // Toggle rows flip one Boolean in a copy of the options. The threads row only opens the
    // picker, and reset saves a default-constructed RuntimeTuningOptions.
    SettingsList(
        title = strings.getFormattedString(R.string.aura_runtime_performance),
        onBack = onBack,
        items = listOf(
            SettingsItem(
                key = "cache",
                title = strings.getFormattedString(R.string.aura_translation_cache) + " · " + onOffLabel(strings, options.codeCache),
                description = strings.getFormattedString(R.string.aura_translation_cache_description),
                onClick = {
                    updateOptions(options.copy(codeCache = !options.codeCache))
                },
            ),
            SettingsItem(
                key = "threads",
                title = strings.getFormattedString(R.string.aura_compiler_threads),
                description =
                    if (options.compilerThreads == 0) {
                        // Zero is shown with the auto label, the same wording the picker uses for
                        // its zero row.
                        strings.getFormattedString(R.string.aura_performance_auto)
                    } else {
                        options.compilerThreads.toString()
                    },
                onClick = {
                    openSection(SettingsSection.COMPILER_THREADS)
                },
            ),
            SettingsItem(
                key = "stats",
                title = strings.getFormattedString(R.string.aura_translation_statistics) + " · " + onOffLabel(strings, options.translationStats),
                description = strings.getFormattedString(R.string.aura_translation_statistics_description),
                onClick = {
                    updateOptions(options.copy(translationStats = !options.translationStats))
                },
            ),
            SettingsItem(
                key = "logs",
                title = strings.getFormattedString(R.string.aura_detailed_guest_logs) + " · " + onOffLabel(strings, options.detailedLogs),
                description = strings.getFormattedString(R.string.aura_detailed_guest_logs_description),
                onClick = {
                    updateOptions(options.copy(detailedLogs = !options.detailedLogs))
                },
            ),
            SettingsItem(
                key = "reset",
                title = strings.getFormattedString(R.string.aura_performance_reset),
                description = strings.getFormattedString(R.string.aura_performance_reset_description),
                onClick = {
                    updateOptions(RuntimeTuningOptions())
                },
            ),
        ),
        footer = {
            SettingsNote(
                text = strings.getFormattedString(R.string.aura_performance_next_launch),
            )
        },
    )
}

/**
 * Maps a Boolean to the localized on or off text that follows " · " in the toggle rows' titles.
 */
private fun onOffLabel(strings: StringResolver, value: Boolean): String =
    strings.getFormattedString(if (value) R.string.aura_on else R.string.aura_off)
