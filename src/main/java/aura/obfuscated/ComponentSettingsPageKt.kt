/*
 * Builds one settings screen for component and driver updates, picking its title, tappable rows
 * and footer notes from the page's section and argument. It collects two state flows, the
 * component updater's and the download monitor's, so the screen recomposes when either changes. A
 * row's click either calls the updater directly or asks the caller, through onAction, to open
 * another section with a key. In this way the main page links to the automatic-update, details,
 * single-component and restore pages. Every branch hands its result to the same SettingsList,
 * whose footer shows install progress, any error or result, then the branch's notes.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.R
import java.text.DateFormat
import java.util.Date

/**
 * The page argument means something different in each section: an offer key for UPDATE_DETAILS, a
 * DriverVendor name for COMPONENT, and unused elsewhere. Each branch must assign both title and
 * items before SettingsList is called.
 */
@Composable
fun ComponentSettingsPage(
    app: AppViewModel,
    page: SettingsPage,
    onBack: () -> Unit,
    onAction: (SettingsSection, String) -> Unit
) {
    val strings = rememberAppStrings()
    val updater = app.app.componentUpdater
    val updateState by updater.state.collectAsStateWithLifecycle()
    val settingsState by app.app.downloadMonitor.state.collectAsStateWithLifecycle()
    // The flag is false while an install is running. It disables the install, restore, check and
    // offer rows, so a second change cannot start from this screen until the first ends.
    val canMutateComponents = updateState.installing == null
    var title: String
    var items: List<SettingsItem>
    // Each branch appends its own lines here, and the footer renders them last, after any error or
    // result message.
    val notes = mutableListOf<String>()
    when (page.page) {
        SettingsSection.AUTOMATIC_UPDATES -> {
            title = strings.getFormattedString(R.string.aura_check_for_updates_automatically)
            // Two rows with keys "true" and "false", and the one equal to the current setting is
            // marked chosen. For example, if auto-update is on, tapping Off calls
            // setAutoUpdate(false). Tapping the row that is already chosen does nothing.
            items = listOf(true, false).map { enabled ->
                SettingsItem(
                    key = enabled.toString(),
                    title = strings.getFormattedString(if (enabled) R.string.aura_on else R.string.aura_off),
                    description = strings.getFormattedString(R.string.aura_check_once_a_day_and_ask_before),
                    chosen = enabled == updateState.snapshot.autoUpdateEnabled,
                    onClick = { if (enabled != updateState.snapshot.autoUpdateEnabled) updater.setAutoUpdate(enabled) }
                )
            }
        }
        SettingsSection.UPDATE_DETAILS -> {
            // The key is looked up first among the current offers, then among the installed
            // entries. A component that is installed but no longer offered still gets a title and
            // notes. When neither lookup matches, offer is null and the generic title and the
            // unavailable note are used.
            val offer = updateState.snapshot.offers.firstOrNull { it.key == page.argument }
                ?: updateState.snapshot.installed.values.firstOrNull { it.offer.key == page.argument }?.offer
            title = offer?.let {
                strings.getFormattedString(R.string.aura_update, strings.localize(it.kind.displayName))
            } ?: strings.getFormattedString(R.string.aura_components_and_drivers)
            // Installing needs both no running install and the key among matchingComponents. An
            // offer found only through the installed entries is shown, but its install row stays
            // disabled.
            val canInstall = canMutateComponents && updateState.matchingComponents.any { it.key == page.argument }
            items = listOf(
                SettingsItem(
                    key = "later",
                    title = strings.getFormattedString(R.string.aura_later),
                    description = "",
                    onClick = onBack
                ),
                SettingsItem(
                    key = "install",
                    title = strings.getFormattedString(R.string.aura_update_2),
                    description = strings.getFormattedString(R.string.aura_download_and_install_after_confirmation_the_update),
                    enabled = canInstall,
                    onClick = {
                        if (canInstall && offer != null) {
                            // The page closes right after the install starts. Progress then
                            // appears in the footer of whichever page is open, because every
                            // branch renders that footer.
                            updater.installComponent(offer)
                            onBack()
                        }
                    }
                )
            )
            if (offer != null) {
                // This note reads like "1.0 → 1.2": the installed version, or the kind's default
                // version if nothing is installed, followed by the offered version.
                notes += "${describeComponent(updateState, offer.kind)} → ${offer.version}"
                notes += strings.getFormattedString(R.string.aura_source, strings.localize(offer.source))
                notes += strings.getFormattedString(R.string.aura_download_and_install_after_confirmation_the_update)
            } else notes += strings.getFormattedString(R.string.aura_settings_offer_unavailable)
        }
        SettingsSection.RESTORE_COMPONENTS -> {
            title = strings.getFormattedString(R.string.aura_restore_previous_components_2)
            // Restore is enabled only when at least one component is installed and nothing is
            // installing. Its click does not check either condition again and relies on the row
            // being disabled.
            items = listOf(
                SettingsItem(
                    key = "cancel",
                    title = strings.getFormattedString(R.string.aura_cancel),
                    description = "",
                    onClick = onBack
                ),
                SettingsItem(
                    key = "restore",
                    title = strings.getFormattedString(R.string.aura_restore),
                    description = strings.getFormattedString(R.string.aura_restore_the_previous_directx_configuration_and_built),
                    enabled = canMutateComponents && updateState.snapshot.installed.isNotEmpty(),
                    onClick = {
                        updater.restoreDefaultComponent()
                        onBack()
                    }
                )
            )
            notes += strings.getFormattedString(R.string.aura_restore_the_previous_directx_configuration_and_built)
        }
        SettingsSection.COMPONENT -> {
            // The argument must equal an enum constant's name exactly. An unknown name leaves kind
            // null, which gives the generic title and skips the source note below.
            val kind = DriverVendor.entries.firstOrNull { it.name == page.argument }
            title = kind?.let { "${strings.localize(it.displayName)} ${describeComponent(updateState, it)}" }
                ?: strings.getFormattedString(R.string.aura_components_and_drivers)
            // The row is labelled as checking, and disabled, while either the updater or the
            // download monitor is checking. A click starts both checks, so the label stays busy
            // until both have finished.
            items = listOf(
                SettingsItem(
                    key = "check",
                    title = strings.getFormattedString(if (updateState.checking || settingsState.checking) R.string.aura_checking else R.string.aura_check_for_updates),
                    description = strings.getFormattedString(R.string.aura_check_for_updates_to_runtime_components_and),
                    enabled = !updateState.checking && !settingsState.checking && canMutateComponents,
                    onClick = {
                        updater.checkForUpdates()
                        app.app.downloadMonitor.refreshAsync()
                    }
                )
            )
            notes += strings.getFormattedString(R.string.aura_wine_box64_and_built_in_turnip_are)
            if (kind != null) {
                // A source note is added only when this kind has an installed entry that carries
                // an offer. The built-in default has none to show.
                updateState.snapshot.installed[kind]?.offer?.let {
                    notes += strings.getFormattedString(R.string.aura_source, strings.localize(it.source))
                }
            }
        }
        else -> {
            title = strings.getFormattedString(R.string.aura_component_and_driver_updates)
            // The rows come in a fixed order: check, automatic, one per matching offer, one per
            // DriverVendor, then restore if anything is installed. The "offer:" and "component:"
            // key prefixes keep keys from different groups from colliding.
            items = buildList {
                add(SettingsItem(
                    key = "check",
                    title = strings.getFormattedString(if (updateState.checking || settingsState.checking) R.string.aura_checking else R.string.aura_check_for_updates),
                    description = strings.getFormattedString(R.string.aura_check_for_updates_to_runtime_components_and),
                    enabled = !updateState.checking && !settingsState.checking && canMutateComponents,
                    onClick = {
                        updater.checkForUpdates()
                        app.app.downloadMonitor.refreshAsync()
                    }
                ))
                add(SettingsItem(
                    key = "automatic",
                    title = strings.getFormattedString(R.string.aura_check_for_updates_automatically),
                    description = "${strings.getFormattedString(if (updateState.snapshot.autoUpdateEnabled) R.string.aura_on else R.string.aura_off)} · ${strings.getFormattedString(R.string.aura_check_once_a_day_and_ask_before)}",
                    onClick = { onAction(SettingsSection.AUTOMATIC_UPDATES, "") }
                ))
                // The offer is selected in the updater before navigating. The details page then
                // receives the same key and uses it to find the offer again.
                updateState.matchingComponents.forEach { offer ->
                    add(SettingsItem(
                        key = "offer:${offer.key}",
                        title = strings.getFormattedString(R.string.aura_update_available_for, strings.localize(offer.kind.displayName)),
                        description = "${describeComponent(updateState, offer.kind)} → ${offer.version}\n${strings.localize(offer.source)}",
                        enabled = canMutateComponents,
                        onClick = {
                            updater.selectComponent(offer.key)
                            onAction(SettingsSection.UPDATE_DETAILS, offer.key)
                        }
                    ))
                }
                DriverVendor.entries.forEach { kind ->
                    add(SettingsItem(
                        key = "component:${kind.name}",
                        title = "${strings.localize(kind.displayName)} ${describeComponent(updateState, kind)}",
                        description = strings.getFormattedString(R.string.aura_wine_box64_and_built_in_turnip_are),
                        onClick = { onAction(SettingsSection.COMPONENT, kind.name) }
                    ))
                }
                // On this page the restore row is omitted when nothing is installed, whereas the
                // restore page itself shows its button disabled in that case.
                if (updateState.snapshot.installed.isNotEmpty()) add(SettingsItem(
                    key = "restore",
                    title = strings.getFormattedString(R.string.aura_restore_previous_components),
                    description = strings.getFormattedString(R.string.aura_restore_the_previous_directx_configuration_and_built),
                    enabled = canMutateComponents,
                    onClick = { onAction(SettingsSection.RESTORE_COMPONENTS, "") }
                ))
            }
            // A value of zero or less counts as never checked. Otherwise it is read as epoch
            // milliseconds and formatted as a short date and time in the default locale.
            if (updateState.snapshot.lastCheckedAt > 0L) {
                notes += strings.getFormattedString(R.string.aura_last_checked, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(updateState.snapshot.lastCheckedAt)))
            }
            // "No updates available" appears only when the list is empty, no check is running and
            // no error is set. This keeps it from contradicting a check in progress or a failure.
            if (updateState.matchingComponents.isEmpty() && !updateState.checking && updateState.error == null) {
                notes += strings.getFormattedString(R.string.aura_no_updates_available)
            }
        }
    }
    // initialKey is set only on the automatic-update page, to "true" or "false", which matches the
    // keys of its two rows. Every other page passes null.
    SettingsList(
        items = items,
        title = title,
        onBack = onBack,
        initialKey = if (page.page == SettingsSection.AUTOMATIC_UPDATES) updateState.snapshot.autoUpdateEnabled.toString() else null,
        footer = {
            updateState.installing?.let { pending ->
                SettingsNote(
                    strings.getFormattedString(
                        R.string.aura_updating,
                        strings.localize(pending.kind.displayName),
                        pending.version
                    )
                )
                // A positive progress value draws a determinate bar. At zero, before any progress
                // is reported, the bar is indeterminate instead.
                if (updateState.progress > 0f) {
                    LinearProgressIndicator(
                        progress = { updateState.progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            updateState.error?.let { SettingsNote(strings.localize(it), true) }
            updateState.result?.let { SettingsNote(strings.localize(it)) }
            notes.forEach { SettingsNote(it) }
        }
    )
}

// Version of the installed component of this kind, or the kind's built-in default.
fun describeComponent(state: ComponentUpdateState, kind: DriverVendor): String =
    state.snapshot.installed[kind]?.offer?.version ?: kind.defaultVersion
