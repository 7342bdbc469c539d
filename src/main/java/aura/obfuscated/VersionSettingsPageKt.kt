/*
 * Shows a settings list with one informational row per component in the updater's snapshot,
 * followed by a clickable license entry that opens a dialog. The updater state is collected in a
 * lifecycle-aware way and mapped to rows through ComponentCatalog. A remembered local flag
 * controls whether the dialog is visible.
 */
package aura.obfuscated

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.aura.console.R

@Composable
fun VersionSettingsPage(
    viewModel: AppViewModel,
    onBack: () -> Unit,
) {
    val strings = rememberAppStrings()
    // The flag lives in remember, so it survives recomposition but not a configuration change.
    val licenseShown = remember { mutableStateOf(false) }
    val components = viewModel.app.componentUpdater.state.collectAsStateWithLifecycle()
    // Rows are rebuilt only when the component snapshot changes, not on every recomposition.
    val rows = remember(components.value.snapshot) {
        ComponentCatalog.INSTANCE.buildAll(
            "0.1.83",
            84,
            components.value.snapshot,
        )
    }
    val title = strings.get(R.string.aura_version_settings)
    // Each title joins a display name and a version; two ids get localized names, and a missing
    // version falls back to system-managed text for SYSTEM sources or not-reported text for all
    // others.
    val items = rows.map { row ->
        SettingsItem(
            key = row.id,
            title = "${when {
                row.id == "system-vulkan" -> strings.get(R.string.aura_phone_s_vulkan_driver)
                row.id == "dxvk-legacy" -> strings.get(R.string.aura_version_dxvk_legacy)
                else -> row.name
            }} · ${row.version ?: when (row.source) {
                InstallSource.SYSTEM -> strings.get(R.string.aura_version_system_managed)
                else -> strings.get(R.string.aura_version_not_reported)
            }}",
            description = when {
                // Checks run in order, so the winlator id beats any source; UPDATED shows the
                // bundled version, or an empty string when it is null.
                row.id == "winlator" -> strings.get(R.string.aura_version_winlator_base)
                row.source == InstallSource.APP -> strings.get(R.string.aura_version_app_build)
                row.source == InstallSource.UPDATED -> strings.get(R.string.aura_version_updated, row.bundledVersion ?: "")
                row.source == InstallSource.SYSTEM -> strings.get(R.string.aura_version_system_description)
                else -> strings.get(R.string.aura_version_bundled)
            },
            icon = Icons.Rounded.Info,
        )
    } + SettingsItem(
        key = "winlator-license",
        title = strings.get(R.string.aura_winlator_license_title),
        description = strings.get(R.string.aura_winlator_license_summary),
        icon = Icons.Rounded.Info,
        onClick = { licenseShown.value = true },
    )
    SettingsList(
        items = items,
        title = title,
        onBack = onBack,
    )
    // The license item sets the flag, and the dialog's dismiss callback clears it.
    if (licenseShown.value) {
        WinlatorLicenseDialog(
            onDismiss = { licenseShown.value = false },
        )
    }
}
