/*
 * Renders a downloads-and-messages page as a two-level settings list: a queue view with game
 * update offers, downloads and component updates, and an action view for one selected download.
 * Only the selected app id is held in saveable state. It is matched against the current downloads
 * on every composition, so a download that disappears ends the selection and the page falls back
 * to the queue. The two views keep separate saved state, and both system back and the list's back
 * action clear the selection. Row taps go to the caller's callbacks, and status notes appear in
 * each list's footer.
 */
package aura.obfuscated

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SystemUpdateAlt
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import dev.aura.console.R

/**
 * Entry composable; all data arrives through parameters and it owns only the selection.
 * gameUpdates, checking, checkFailed and onGameUpdate have defaults, so callers without game
 * update checks can leave them out.
 */
@Composable
fun DownloadMessagesPage(
    downloads: List<DownloadStatus>,
    updateState: ComponentUpdateState,
    message: String?,
    modifier: Modifier = Modifier,
    onToggle: (DownloadStatus) -> Unit,
    onCancel: (DownloadStatus) -> Unit,
    onLaunch: (DownloadStatus) -> Unit,
    onRemove: (DownloadStatus) -> Unit,
    onCopyDiagnostics: (DownloadStatus) -> Unit,
    onComponentUpdate: (ComponentOffer) -> Unit,
    gameUpdates: List<GameUpdateOffer> = emptyList(),
    checking: Boolean = false,
    checkFailed: Boolean = false,
    onGameUpdate: (GameUpdateOffer) -> Unit = {},
) {
    val strings = rememberAppStrings()
    val pageActive = ConsolePageTransition.LocalActive.current
    // Stores an app id rather than the DownloadStatus itself, so the value fits rememberSaveable
    // and the action view always shows the newest status object from downloads.
    var selectedId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Null when nothing is selected or when the id matches no download; for example, selectedId 7
    // with downloads for ids 3 and 5 gives null.
    val selected = downloads.firstOrNull { it.appId == selectedId }
    val stateHolder = rememberSaveableStateHolder()
    // System back and the list's back action share this one lambda, so both reset the same state.
    val clearSelection = feedbackAction { selectedId = null }
    // Keyed on the id and on whether it resolves, so this reruns when the selected download
    // vanishes. Resetting the id stops a stale id from reopening the action view if a download
    // with that id shows up again later.
    LaunchedEffect(selectedId, selected != null) {
        if (selected == null) selectedId = null
    }
    // Back is intercepted only while this page is active and an action view is open; otherwise it
    // passes to handlers below.
    BackHandler(pageActive && selected != null, onBack = clearSelection)
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Separate keys give the queue and the action view their own saved state, so state kept
        // inside the queue is restored on return from an action view. All selected downloads share
        // the "actions" slot.
        stateHolder.SaveableStateProvider(key = if (selected == null) "queue" else "actions") {
            DownloadActionList(
                selected = selected,
                onBack = clearSelection,
                list = downloads,
                updateState = updateState,
                message = message,
                strings = strings,
                onLaunch = onLaunch,
                onRemove = onRemove,
                onToggle = onToggle,
                onCancel = onCancel,
                onCopyDiagnostics = onCopyDiagnostics,
                gameUpdates = gameUpdates,
                onGameUpdate = onGameUpdate,
                selectedId = { selectedId = it },
                onComponentUpdate = onComponentUpdate,
                checking = checking,
                checkFailed = checkFailed,
            )
        }
    }
}

/**
 * One row with cover art on the left and the progress column on the right.
 */
@Composable
private fun DownloadMessageSummary(
    download: DownloadStatus,
    modifier: Modifier = Modifier,
) {
    // Rebuilt only when id or name changes, so progress updates hand GameCoverArtwork the same
    // instance.
    val game = remember(download.appId, download.name) {
        Game(id = download.appId, name = download.name)
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The 0.6666667f ratio gives a portrait cover: 56dp wide makes it about 84dp tall.
        GameCoverArtwork(
            game = game,
            modifier =
                Modifier
                    .width(56.dp)
                    .aspectRatio(0.6666667f)
                    .clip(RectangleShape),
        )
        // weight(1f) gives the text column the width left after the 56dp cover and the 16dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DownloadMessageProgress(download)
        }
    }
}

/**
 * Shows a status line, an optional second line for healthy active transfers, and a 3dp progress
 * bar.
 */
@Composable
private fun DownloadMessageProgress(download: DownloadStatus) {
    val strings = rememberAppStrings()
    // Cancelling outranks an error, and an error outranks the transfer message. A failed download
    // that is being cancelled shows the canceling text, not the error.
    val localName =
        if (download.isCancelling) {
            strings.getFormattedString(R.string.aura_canceling_download)
        } else {
            download.error?.let { strings.localize(it) } ?: strings.resolveMessage(download.transfer)
        }
    // Error styling is used only when the line actually shows the error.
    SettingsNote(localName, download.error != null && !download.isCancelling)
    // The second note appears only for active downloads that are not cancelling and have no error,
    // and only if resolveMessageOrNull returns a value.
    if (download.isActive && !download.isCancelling && download.error == null) {
        strings.resolveMessageOrNull(download.transfer)?.let { message ->
            SettingsNote(message)
        }
    }
    val modifier = Modifier
        .fillMaxWidth()
        .height(3.dp)
    val progressPrimary = progressPrimary()
    // The track is the base progress color at 10% alpha, so the unfilled part stays faint.
    val copy = progressBase().copy(alpha = 0.1f)
    // Without a known progress value an active transfer shows the indeterminate bar.
    if (download.isActive && !download.transfer.hasProgress && !download.isCancelling) {
        // Cancelling or inactive downloads always take the determinate branch, which then shows
        // whatever transfer.progress holds, even without hasProgress.
        LinearProgressIndicator(
            modifier = modifier,
            color = progressPrimary,
            trackColor = copy,
        )
    } else {
        LinearProgressIndicator(
            progress = { (download.transfer.progress) },
            modifier = modifier,
            color = progressPrimary,
            trackColor = copy,
        )
    }
}

/**
 * Extra content under queue rows. Only keys found in downloadsByKey, which are download rows, get
 * a summary; game update, component and empty rows add nothing.
 */
@Composable
private fun DownloadMessageItem(
    downloadsByKey: Map<String, DownloadStatus>,
    item: SettingsItem,
) {
    // Keys have the form "download-<appId>", the same format as the download row keys built in
    // DownloadActionList.
    val download = downloadsByKey[item.key]
    if (download != null) {
        DownloadMessageSummary(
            download = download,
            modifier =
                Modifier
                    .settingsTextInsets()
                    .padding(top = 4.dp, bottom = 16.dp),
        )
    }
}

/**
 * Footer of the action view: the download summary, then the page message in error style if there
 * is one.
 */
@Composable
private fun ColumnScope.DownloadMessageDetails(
    download: DownloadStatus,
    message: String?,
    strings: LocalizedStrings,
) {
    DownloadMessageSummary(download)
    message?.let {
        SettingsNote(strings.localize(it), true)
    }
}

/**
 * Footer of the queue view. Notes appear in this order: checking, check failure, page message,
 * then component update status.
 */
@Composable
private fun ColumnScope.DownloadStatusMessages(
    checking: Boolean,
    strings: LocalizedStrings,
    checkFailed: Boolean,
    message: String?,
    updateState: ComponentUpdateState,
) {
    if (checking) {
        SettingsNote(
            text = strings.getFormattedString(R.string.aura_checking_game_updates),
        )
    }
    if (checkFailed) {
        SettingsNote(
            text = strings.getFormattedString(R.string.aura_game_update_check_failed),
            error = true,
        )
    }
    message?.let {
        SettingsNote(strings.localize(it), true)
    }
    componentUpdateStatus(updateState)
}

/**
 * Builds the action view when selected is set and the queue otherwise. Tapping a queue row calls
 * selectedId, which switches the page to the action view.
 */
@Composable
private fun DownloadActionList(
    selected: DownloadStatus?,
    onBack: () -> Unit,
    list: List<DownloadStatus>,
    updateState: ComponentUpdateState,
    message: String?,
    strings: LocalizedStrings,
    onLaunch: (DownloadStatus) -> Unit,
    onRemove: (DownloadStatus) -> Unit,
    onToggle: (DownloadStatus) -> Unit,
    onCancel: (DownloadStatus) -> Unit,
    onCopyDiagnostics: (DownloadStatus) -> Unit,
    gameUpdates: List<GameUpdateOffer>,
    onGameUpdate: (GameUpdateOffer) -> Unit,
    selectedId: (Int?) -> Unit,
    onComponentUpdate: (ComponentOffer) -> Unit,
    checking: Boolean,
    checkFailed: Boolean,
) {
    if (selected != null) {
        // key(appId) drops remembered state inside when the selection moves straight from one
        // download to another.
        key(selected.appId) {
            // A fixed transferLabel value decides this branch. The queue's icon choice compares
            // against the same literal, so both must change together.
            val installed = selected.transferLabel == "安装完成"
            SettingsList(
                items = buildList {
                    // The installed branch offers launch and remove; the other branch offers pause
                    // or resume, and cancel.
                    if (installed) {
                        add(
                            SettingsItem(
                                key = "launch",
                                title = strings.getFormattedString(R.string.aura_start_game),
                                description = "",
                                icon = Icons.Rounded.PlayArrow,
                                onClick = { onLaunch(selected) },
                            )
                        )
                        add(
                            SettingsItem(
                                key = "remove",
                                title = strings.getFormattedString(R.string.aura_remove_download_record),
                                description = "",
                                icon = Icons.Rounded.Close,
                                onClick = { onRemove(selected) },
                            )
                        )
                    } else {
                        // Label and icon both follow isActive: an active download shows pause, any
                        // other shows resume with the play icon.
                        val resId =
                            if (selected.isActive) {
                                R.string.aura_pause_download
                            } else {
                                R.string.aura_resume_download
                            }
                        val rounded =
                            if (selected.isActive) {
                                Icons.Rounded.Pause
                            } else {
                                Icons.Rounded.PlayArrow
                            }
                        add(
                            SettingsItem(
                                key = "toggle",
                                title = strings.getFormattedString(resId),
                                description = "",
                                enabled = !selected.isCancelling,
                                icon = rounded,
                                onClick = { onToggle(selected) },
                            )
                        )
                        add(
                            SettingsItem(
                                key = "cancel",
                                title = strings.getFormattedString(R.string.aura_cancel_download),
                                description = "",
                                enabled = !selected.isCancelling,
                                icon = Icons.Rounded.Close,
                                onClick = { onCancel(selected) },
                            )
                        )
                    }
                    // Copy diagnostics is added in both branches whenever a diagnostic exists.
                    if (selected.diagnostic != null) {
                        add(
                            SettingsItem(
                                key = "copy",
                                title = strings.getFormattedString(R.string.aura_copy_diagnostics),
                                description = "",
                                icon = Icons.Rounded.ContentCopy,
                                onClick = { onCopyDiagnostics(selected) },
                            )
                        )
                    }
                },
                title = selected.name,
                onBack = onBack,
                footer = {
                    DownloadMessageDetails(
                        download = selected,
                        message = message,
                        strings = strings,
                    )
                },
            )
        }
    } else {
        // associateBy keeps the last download when two share an appId.
        val map =
            list.associateBy {
                "download-${it.appId}"
            }
        // True when a page message, a check state or any component update activity exists; it only
        // picks the empty row's text.
        val anyMatch =
            (updateState.installing != null)
                .or(updateState.error != null)
                .or(updateState.result != null)
                .or(message != null)
                .or(checking)
                .or(checkFailed)
        // Rows go in this order: game update offers, downloads, component offers, then the empty
        // row if needed.
        SettingsList(
            items =
                buildList {
                    for (offer in gameUpdates) {
                        add(
                            SettingsItem(
                                key = "game-update-${offer.game.id}",
                                title =
                                    strings.getFormattedString(
                                        if (offer.needsVerification) {
                                            R.string.aura_game_verify_available
                                        } else {
                                            R.string.aura_update_available_for
                                        },
                                        offer.game.name,
                                    ),
                                description =
                                    strings.getFormattedString(
                                        if (offer.needsVerification) {
                                            R.string.aura_game_version_unknown
                                        } else {
                                            R.string.aura_game_update_confirmation
                                        },
                                    ),
                                enabled =
                                    list.none { (it.appId == offer.game.id).and(it.isActive) },
                                icon = Icons.Rounded.SystemUpdateAlt,
                                onClick = { onGameUpdate(offer) },
                            )
                        )
                    }
                    // Each download gets exactly one row, and tapping it selects it by appId.
                    for (download in list) {
                        add(
                            SettingsItem(
                                key = "download-${download.appId}",
                                title = download.name,
                                description = strings.getFormattedString(R.string.aura_download_actions),
                                icon =
                                    if (download.transferLabel == "安装完成") {
                                        Icons.Rounded.CheckCircle
                                    } else {
                                        Icons.Rounded.Download
                                    },
                                onClick = { selectedId(download.appId) },
                            )
                        )
                    }
                    // The description reads "installed → offered", then the source on a new line.
                    // If the snapshot has no installed entry for the kind, kind.defaultVersion is
                    // used; installed 1.2 with an offer of 1.3 reads "1.2 → 1.3".
                    for (component in updateState.matchingComponents) {
                        add(
                            SettingsItem(
                                key = "component-${component.key}",
                                title =
                                    strings.getFormattedString(
                                        R.string.aura_update_available_for,
                                        strings.localize(component.kind.displayName),
                                    ),
                                description =
                                    "${(updateState.snapshot.installed[component.kind]?.offer?.version ?: component.kind.defaultVersion)} → ${component.version}" +
                                        "\n${strings.localize(component.source)}",
                                enabled = updateState.installing == null,
                                icon = Icons.Rounded.SystemUpdateAlt,
                                onClick = { onComponentUpdate(component) },
                            )
                        )
                    }
                    // any here checks the list being built, so the placeholder appears when no row
                    // is enabled, including when there are no rows or only disabled offers. The
                    // placeholder has no onClick.
                    if (!any { it.enabled }) {
                        add(
                            SettingsItem(
                                key = "messages-empty",
                                title =
                                    strings.getFormattedString(
                                        if (anyMatch) {
                                            // aura_messages when the footer has content to show,
                                            // aura_no_notifications otherwise.
                                            R.string.aura_messages
                                        } else {
                                            R.string.aura_no_notifications
                                        },
                                    ),
                                description = "",
                                icon = Icons.Rounded.NotificationsNone,
                            )
                        )
                    }
                },
            itemContent = { item ->
                DownloadMessageItem(downloadsByKey = map, item = item)
            },
            footer = {
                DownloadStatusMessages(
                    checking = checking,
                    strings = strings,
                    checkFailed = checkFailed,
                    message = message,
                    updateState = updateState,
                )
            },
        )
    }
}
