/*
 * Builds two settings screens for a signed-in account: an account page and a sign-out confirmation
 * page. Both pass a list of keyed SettingsItem rows, a title, a back handler and a footer to
 * SettingsList. The account page reads profile, busy, status and library flows from the view
 * model, and refreshes the profile while the page is active. Its copy row and its web-page rows
 * share one error slot that the footer shows. The confirmation page calls the view model's signOut
 * and then navigates back.
 */
package aura.obfuscated

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.aura.console.R

/**
 * Account page for the signed-in user. Five of its rows open web pages or copy the ID and handle
 * their failures locally, while refresh goes to the view model and sign-out is passed out through
 * onSignOut. The footer shows the sync state, the view model's status, copy confirmation and any
 * local error, in that order.
 */
@Composable
internal fun SettingsAccountPage(
    user: PairingState.SignedIn,
    vm: GameDownloadViewModel,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
) {
    val strings = rememberAppStrings()
    val context = LocalContext.current
    val profileState = vm.profile.collectAsStateWithLifecycle()
    // Ignore Steam values while the profile belongs to another account or has not been loaded yet.
    val steamProfile = profileState.value.takeIf { it?.steamId == user.id }
    // A loaded profile name is used only if it has non-blank text. For example, a profile name of
    // "  " falls back to user.name.
    val displayName = steamProfile?.displayName?.takeIf { it.isNotBlank() } ?: user.name
    val busy by vm.busy.collectAsStateWithLifecycle()
    val status by vm.statusMessage.collectAsStateWithLifecycle()
    val library by vm.libraryGames.collectAsStateWithLifecycle()
    // copyError holds the last failure from either the copy row or any openUrl call. A success
    // from either one clears it.
    var copyError by remember { mutableStateOf<String?>(null) }
    // Once set, copied stays true for the life of this composition. Leaving the page and coming
    // back resets it.
    var copied by remember { mutableStateOf(false) }
    val active = LocalActive.current
    // The effect restarts whenever the user ID or the active flag changes. It calls refreshProfile
    // only on the restarts where the page is active, so switching to inactive runs nothing.
    LaunchedEffect(user.id, active) {
        if (active) vm.refreshProfile()
    }
    SettingsList(
        items = listOf(
            SettingsItem(
                key = "steam-id",
                title = strings[R.string.aura_copy_steamid],
                description = "${displayName} · ${strings[if (user.online) R.string.aura_connected else R.string.aura_offline]}\n${strings[R.string.aura_games_steamid, library.size, user.id]}",
                icon = Icons.Rounded.ContentCopy,
                onClick = {
                    runCatching {
                        // Any exception thrown while getting the clipboard service or setting the
                        // clip is caught by runCatching. It then goes to the onFailure branch and
                        // never escapes the click handler.
                        context.getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(ClipData.newPlainText("SteamID", user.id.toString()))
                    }.onSuccess {
                        // A successful copy also clears any earlier error, including one left by a
                        // failed openUrl.
                        copied = true
                        copyError = null
                    }.onFailure {
                        // The message is shown in the footer as an error note.
                        copyError = strings[R.string.aura_could_not_copy_please_try_again]
                    }
                },
            ),
            SettingsItem(
                key = "refresh",
                title = strings[R.string.aura_sync_account_profile],
                description = strings[R.string.aura_sync_your_steam_name_and_avatar_keep],
                icon = Icons.Rounded.Refresh,
                onClick = vm::refreshProfile,
                enabled = !busy,
            ),
            SettingsItem(
                key = "profile",
                title = strings[R.string.aura_profile],
                description = strings[R.string.aura_edit_your_name_avatar_and_profile_on],
                icon = Icons.Rounded.AccountCircle,
                onClick = {
                    openUrl(context, strings, { copyError = it }, "https://steamcommunity.com/profiles/${user.id}/edit/")
                },
            ),
            SettingsItem(
                key = "details",
                title = strings[R.string.aura_account_details],
                description = strings[R.string.aura_store_region_contact_details_and_purchase_history],
                icon = Icons.Rounded.ManageAccounts,
                onClick = {
                    openUrl(context, strings, { copyError = it }, "https://store.steampowered.com/account/")
                },
            ),
            SettingsItem(
                key = "security",
                title = strings[R.string.aura_account_security],
                description = strings[R.string.aura_manage_steam_guard_and_authorized_devices_on],
                icon = Icons.Rounded.Security,
                onClick = {
                    openUrl(context, strings, { copyError = it }, "https://store.steampowered.com/account/authorizeddevices")
                },
            ),
            SettingsItem(
                key = "privacy",
                title = strings[R.string.aura_privacy_settings],
                description = strings[R.string.aura_manage_who_can_see_your_profile_and],
                icon = Icons.Rounded.Visibility,
                onClick = {
                    openUrl(context, strings, { copyError = it }, "https://steamcommunity.com/profiles/${user.id}/edit/settings")
                },
            ),
            SettingsItem(
                key = "sign-out",
                title = strings[R.string.aura_sign_out_of_this_account],
                description = strings[R.string.aura_clear_this_device_s_sign_in_session],
                icon = Icons.AutoMirrored.Rounded.Logout,
                onClick = onSignOut,
            ),
        ),
        title = strings[R.string.aura_steam_account],
        onBack = onBack,
        footer = {
            if (busy) SettingsNote(strings[R.string.aura_syncing])
            status?.let { SettingsNote(strings.localize(it)) }
            if (copied) SettingsNote(strings[R.string.aura_copied_steamid])
            copyError?.let { SettingsNote(it, error = true) }
        },
    )
}

/**
 * Confirmation step before signing out. Cancel only navigates back. Confirm calls vm.signOut
 * before onBack, so sign-out has already been requested when this page leaves the screen. The row
 * description and the footer show the same warning text.
 */
@Composable
internal fun SettingsSignOutPage(vm: GameDownloadViewModel, onBack: () -> Unit) {
    val strings = rememberAppStrings()
    SettingsList(
        items = listOf(
            SettingsItem(
                key = "cancel",
                title = strings[R.string.aura_cancel],
                description = "",
                icon = Icons.Rounded.Close,
                onClick = onBack,
            ),
            SettingsItem(
                key = "sign-out",
                title = strings[R.string.aura_sign_out],
                description = strings[R.string.aura_downloads_will_pause_and_the_sign_in],
                icon = Icons.AutoMirrored.Rounded.Logout,
                onClick = {
                    vm.signOut()
                    onBack()
                },
            ),
        ),
        title = strings[R.string.aura_sign_out_of_steam],
        onBack = onBack,
        footer = { SettingsNote(strings[R.string.aura_downloads_will_pause_and_the_sign_in]) },
    )
}

/**
 * Opens url in an external activity and reports the result through setError. Success passes null,
 * which clears any message left by an earlier copy or link failure. Failure passes the localized
 * no-browser message.
 */
private fun openUrl(
    context: Context,
    strings: LocalizedStrings,
    setError: (String?) -> Unit,
    url: String,
) {
    // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW for
    // the URI. runCatching turns that exception into the error message instead of a crash.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onSuccess { setError(null) }
        .onFailure { setError(strings[R.string.aura_no_browser_available_install_or_enable_a]) }
}
