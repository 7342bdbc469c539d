/*
 * Builds the crash and launch diagnostics settings screens around a DiagnosticsController.
 * rememberSettingsDiagnostics keeps one controller per application context and coroutine scope,
 * hands it the latest strings and refresh callback through updated-state holders, and refreshes it
 * when the console page becomes active or the app resumes. CrashDiagnosticsPage reads the
 * controller's loading flag, records, status, notice and export flags to pick which actions appear
 * and which are enabled, then shows the matching report text below them. Export actions open a
 * system create-document picker and pass the chosen URI back to the controller.
 */
package aura.obfuscated

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import dev.aura.console.R

@Composable
internal fun rememberSettingsDiagnostics(onRefresh: () -> Unit): DiagnosticsController {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The controller is created once, so it reads strings through this holder; otherwise it would
    // keep the strings captured when it was first built.
    val latestStrings = rememberUpdatedState(rememberAppStrings())
    val latestOnRefresh = rememberUpdatedState(onRefresh)
    // Keyed only on context and scope, so a new onRefresh lambda from the caller does not rebuild
    // the controller and drop its state; the lambda below always calls the newest callback.
    val controller = remember(context, scope) {
        DiagnosticsController(
            context = context,
            scope = scope,
            strings = { latestStrings.value },
            onRefreshRequested = { latestOnRefresh.value() },
        )
    }
    val active = LocalConsolePageActive.current
    // Inactive pages skip the refresh. The effect runs again when the page becomes active or the
    // controller instance changes.
    LaunchedEffect(controller, active) {
        if (active) controller.refresh()
    }
    // Also refreshes each time the lifecycle resumes, such as on return from another app, but
    // again only while the page is active.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (active) controller.refresh()
    }
    return controller
}

@Composable
internal fun CrashDiagnosticsPage(
    diagnostics: DiagnosticsController,
    initialReport: ControllerPageKind,
    onBack: () -> Unit,
    onSelectReport: (ControllerPageKind) -> Unit,
) {
    val strings = rememberAppStrings()
    val active = LocalConsolePageActive.current
    // Each launcher asks the user where to save a zip. If the picker is cancelled, the URI is null
    // and nothing is exported.
    val dependencyExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri: Uri? -> uri?.let(diagnostics::exportDependencyInstall) }
    val unityExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri: Uri? -> uri?.let(diagnostics::exportUnityDebugLogs) }
    val gameExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri: Uri? -> uri?.let(diagnostics::exportGameBundle) }
    // initialReport is a key, so switching between the launch and crash report pages refreshes
    // again.
    LaunchedEffect(diagnostics, initialReport, active) {
        if (active) {
            diagnostics.refresh()
        }
    }
    // The page has three modes: the launch report, the crash report, and otherwise an overview
    // that links to both. For example, CRASH_REPORT shows only the copy and clear actions.
    val launchReportPage = initialReport == ControllerPageKind.LAUNCH_REPORT
    val crashReportPage = initialReport == ControllerPageKind.CRASH_REPORT
    // The view, copy and clear actions share this guard, so none of them runs without a crash
    // record or while loading.
    val crashReportAvailable = diagnostics.crashRecord != null && !diagnostics.isLoading
    val items = buildList {
        if (launchReportPage) {
            add(SettingsItem(
                "copyLaunch",
                strings.fmt(R.string.aura_copy_launch_diagnostics),
                strings.fmt(R.string.aura_latest_launch_description),
                enabled = diagnostics.launchSnapshot != null && !diagnostics.isLoading,
                onClick = diagnostics::copyLaunch,
            ))
            add(SettingsItem(
                "refreshLaunch",
                strings.fmt(R.string.aura_refresh),
                strings.fmt(R.string.aura_latest_launch_description),
                enabled = !diagnostics.isLoading,
                onClick = diagnostics::refresh,
            ))
            // The game export is disabled rather than hidden when isGameExported is false. The
            // dependency and Unity items below are left out of the list entirely.
            add(SettingsItem(
                "exportGameBundle",
                strings.fmt(R.string.aura_game_bundle_export),
                strings.fmt(R.string.aura_game_bundle_description),
                enabled = diagnostics.isGameExported && !diagnostics.isLoading,
                onClick = { gameExportLauncher.launch("Aura-Game-Debug.zip") },
            ))
            if (diagnostics.isDependencyExported) {
                add(SettingsItem(
                    "exportDependency",
                    strings.fmt(R.string.aura_dependency_export),
                    strings.fmt(R.string.aura_dependency_export_description),
                    enabled = !diagnostics.isLoading,
                    onClick = { dependencyExportLauncher.launch("Aura-VC-Install.zip") },
                ))
            }
            if (diagnostics.isUnityExported) {
                add(SettingsItem(
                    "exportUnity",
                    strings.fmt(R.string.aura_unity_debug_export),
                    strings.fmt(R.string.aura_unity_debug_export_description),
                    enabled = !diagnostics.isLoading,
                    onClick = { unityExportLauncher.launch("Aura-Unity-Debug.zip") },
                ))
            }
        } else {
            // On the overview, these two items only navigate through onSelectReport and act on no
            // record themselves.
            if (!crashReportPage) {
                add(SettingsItem(
                    "latestLaunch",
                    strings.fmt(R.string.aura_latest_launch),
                    diagnostics.launchSnapshot?.timeLabel ?: strings.fmt(R.string.aura_no_launch_record),
                    enabled = diagnostics.launchSnapshot != null && !diagnostics.isLoading,
                    onClick = { onSelectReport(ControllerPageKind.LAUNCH_REPORT) },
                ))
                add(SettingsItem(
                    "view",
                    strings.fmt(R.string.aura_view),
                    diagnostics.describeState(strings),
                    enabled = crashReportAvailable,
                    onClick = { onSelectReport(ControllerPageKind.CRASH_REPORT) },
                ))
            }
            add(SettingsItem(
                "copy",
                strings.fmt(R.string.aura_copy_report),
                strings.fmt(R.string.aura_keeps_information_about_the_most_recent_crash),
                enabled = crashReportAvailable,
                onClick = diagnostics::copy,
            ))
            add(SettingsItem(
                "clear",
                strings.fmt(R.string.aura_clear_record),
                diagnostics.describeState(strings),
                enabled = crashReportAvailable,
                onClick = diagnostics::clear,
            ))
            if (!crashReportPage) {
                add(SettingsItem(
                    "refresh",
                    strings.fmt(R.string.aura_refresh),
                    strings.fmt(R.string.aura_reading_the_last_crash_record),
                    enabled = !diagnostics.isLoading,
                    onClick = diagnostics::refresh,
                ))
            }
        }
    }
    // The crash report page keeps the overview's title; only the launch page gets its own.
    val title = if (launchReportPage) {
        strings.fmt(R.string.aura_latest_launch)
    } else {
        strings.fmt(R.string.aura_crash_diagnostics)
    }
    // hasDetails is true on either report page, where the trailing content holds the full report
    // text.
    SettingsList(
        items = items,
        title = title,
        onBack = onBack,
        hasDetails = crashReportPage || launchReportPage,
    ) {
        if (diagnostics.isLoading) {
            SettingsNote(strings.fmt(R.string.aura_processing_diagnostic_record))
        }

        // status is shown as an error and notice as a plain note. Both can appear together with
        // the loading note.
        diagnostics.status?.let { SettingsNote(it, error = true) }

        diagnostics.notice?.let { SettingsNote(it) }

        when {
            // The first matching branch wins. On the launch page, a present snapshot shows its
            // report text; otherwise one of the next branches may add a note.
            launchReportPage && diagnostics.launchSnapshot != null -> {
                SelectionContainer {
                    Text(
                        text = diagnostics.launchSnapshot!!.report,
                        color = bodyTextColor(),
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
            // The empty-state note appears only once loading is finished and there is no error, so
            // it never sits below an error status.
            launchReportPage &&
                !diagnostics.isLoading &&
                diagnostics.status == null -> SettingsNote(strings.fmt(R.string.aura_no_launch_record))
            crashReportPage && diagnostics.crashRecord != null -> {
                SelectionContainer {
                    Text(
                        text = diagnostics.crashRecord!!.report,
                        color = bodyTextColor(),
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
            // This is reached only on the crash or overview pages. A launch page with no snapshot
            // either matched the branch above or is loading or has a status, and both of those
            // fail this condition too.
            diagnostics.crashRecord == null &&
                !diagnostics.isLoading &&
                diagnostics.status == null -> {
                SettingsNote(strings.fmt(R.string.aura_no_diagnostic_record_available_reopen_aura_after))
            }
        }
    }
}
