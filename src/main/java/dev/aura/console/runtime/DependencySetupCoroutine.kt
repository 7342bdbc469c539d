/*
 * Polls a dependency installer's status file about once a second until the game session ends or
 * the start-game step reports it has finished. Each pass reads the status from logPath, forces
 * INSTALL_FAILED when the active-time clock reports a timeout, and pushes progress or status to
 * the activity on Dispatchers.Main. When diagnostics are collecting and the dependency has an
 * architecture, it also reads the installer log and scans runtime DLLs, then logs and archives a
 * throttled report. On INSTALLED it waits up to two minutes for the files to be detected in the
 * container before starting the game, writing REGISTRATION_FAILED if they never appear.
 */
package dev.aura.console.runtime

import android.os.SystemClock
import aura.obfuscated.InstalledDependencyDetector
import aura.obfuscated.InstallerLogReader
import aura.obfuscated.LogFiles
import aura.obfuscated.PlaytimeTracker
import aura.obfuscated.SetupFiles
import aura.obfuscated.VcRedistDetector
import com.winlator.core.RuntimeLaunchDiagnostics
import java.io.File
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Used as a coroutine body; logPath names the status file, and its parent directory is also where
 * installer logs are read and archived from.
 */
internal class DependencySetupCoroutine(
    private val kind: DependencyKind,
    private val activity: GameActivity,
    private val logPath: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Counts active seconds across passes; update returns the flag that is treated as a
        // timeout below.
        val clock = PlaytimeTracker()
        var lastReported: String? = null
        // Wall-clock start of the wait for installed files, null while not waiting; a pause clears
        // it, so the two-minute window starts over.
        var verificationWaitStarted: Long? = null
        // With no reader, every pass uses the simple status reporter instead of the detailed one.
        val logReader =
            if (kind.architecture != null && RuntimeLaunchDiagnostics.isCollecting(activity)) {
                InstallerLogReader(File(logPath).parentFile)
            } else {
                null
            }
        // Starting at minus the interval makes the first pass report at once: at 0 active seconds,
        // 0 - (-5) = 5 meets the 5 s threshold, and the -30 start does the same for the 30 s media
        // check.
        var lastDependencyFileReport = -5L
        var lastMediaDetailReport = -30L
        var lastMediaReport: String? = null
        while (!isGameSessionEnding(activity)) {
            val timedOut = clock.update(SystemClock.elapsedRealtime(), isGuestPaused(activity))
            // While paused no status is read and nothing is reported; the loop just sleeps a
            // second.
            if (isGuestPaused(activity)) {
                verificationWaitStarted = null
                delay(1_000L)
                continue
            }
            var status = SetupFiles.readSetupStatus(File(logPath))
            // Out of active time without reaching a final state: mark the install as failed.
            if (timedOut && status !in SetupFiles.terminalStates) {
                status = "INSTALL_FAILED"
                // A failed write is ignored; the forced status still drives this pass.
                runCatching {
                    File(logPath).writeText("INSTALL_FAILED\r\n", Charsets.US_ASCII)
                }
                RuntimeLaunchDiagnostics.detail(
                    activity,
                    "DEPENDENCY_SETUP_TIMEOUT; dependency=${kind.name}",
                )
            }
            // Runs when 5 active seconds have passed or the status changed: a last report at 7 s
            // and now 12 s gives 5, so it runs. It must come before lastReported is updated below,
            // or a status change could never trigger it.
            if (logReader != null && RuntimeLaunchDiagnostics.isCollecting(activity) &&
                (clock.accumulatedSeconds - lastDependencyFileReport >= 5L || status != lastReported)
            ) {
                lastDependencyFileReport = clock.accumulatedSeconds
                // A failing read or scan becomes null, which the report shows as UNREADABLE
                // instead of ending the loop.
                val installer = runCatching {
                    logReader.readInstallStatus(clock.accumulatedSeconds)
                }.getOrNull()
                val media = runCatching {
                    activity.container?.let {
                        VcRedistDetector.scanRuntimeDlls(it.rootDir, requireNotNull(kind.architecture))
                    }
                }.getOrNull()
                val mediaReport = buildString {
                    append("DEPENDENCY_INSTALLER_V1 dependency=")
                    append(kind.name)
                    append("; ")
                    append(installer?.describe() ?: "log=UNREADABLE")
                    append('\n')
                    append("VC_RUNTIME_FILES_V1 expected=")
                    append(kind.architecture)
                    append("; ")
                    append(media?.entries?.joinToString("; ") { "${it.key}=${it.value}" }
                        ?: "files=UNREADABLE")
                }
                // Only log and archive a changed report, at most every 30 s unless the state moved.
                if (mediaReport != lastMediaReport &&
                    (clock.accumulatedSeconds - lastMediaDetailReport >= 30L ||
                        status != lastReported)
                ) {
                    RuntimeLaunchDiagnostics.detail(activity, mediaReport)
                    // An archive failure is only logged, so polling continues.
                    runCatching {
                        LogFiles.writeLogBundle(
                            File(logPath).parentFile,
                            File(activity.filesDir, "diagnostics/dependency-install"),
                            buildString {
                                append("Aura 0.1.83")
                                append('\n')
                                append("game=")
                                append(activity.intent.getIntExtra("aura_game_id", 0))
                                append("; container=")
                                append(activity.intent.getIntExtra("container_id", 0))
                                append("; attempt=")
                                append(activity.intent.getIntExtra(
                                    "aura_dependency_attempt",
                                    1,
                                ))
                                append("; captured_ms=")
                                append(System.currentTimeMillis())
                                append('\n')
                                append("status=")
                                append(status)
                                append("; active_s=")
                                append(clock.accumulatedSeconds)
                                append('\n')
                                append(mediaReport)
                            },
                        )
                    }.onFailure {
                        RuntimeLaunchDiagnostics.detail(
                            activity,
                            "DEPENDENCY_INSTALLER_ARCHIVE=FAILED",
                        )
                    }
                    lastMediaDetailReport = clock.accumulatedSeconds
                    lastMediaReport = mediaReport
                }
                withContext(Dispatchers.Main) {
                    GameActivityProgressReporter(activity, clock, installer).run()
                }
            } else if (logReader == null || !RuntimeLaunchDiagnostics.isCollecting(activity)) {
                withContext(Dispatchers.Main) {
                    GameActivityStatusReporter(activity, clock).run()
                }
            }
            // Each distinct non-null status is logged and shown once, when it first appears.
            if (status != null &&
                status != lastReported
            ) {
                RuntimeLaunchDiagnostics.detail(
                    activity,
                    "DEPENDENCY_SETUP_STATE=$status; dependency=${kind.name}",
                )
                withContext(Dispatchers.Main) {
                    GameActivityVerifyStatusReporter(activity, status).run()
                }
                lastReported = status
            }
            if (status in SetupFiles.terminalStates) {
                if (status == "INSTALLED") {
                    val container = activity.container
                    // A missing container counts the same as files not yet detected.
                    if (container == null ||
                        !InstalledDependencyDetector.isDependencyInstalled(container, kind)
                    ) {
                        // Give the installed files up to two minutes to show up in the container.
                        val started = verificationWaitStarted ?: SystemClock.elapsedRealtime().also {
                            verificationWaitStarted = it
                            RuntimeLaunchDiagnostics.detail(
                                activity,
                                "DEPENDENCY_SETUP_WAITING_FOR_FILES; dependency=${kind.name}",
                            )
                        }
                        // Example: first miss at 10,000 ms; checks repeat each second until
                        // 130,000 ms, where the difference reaches 120,000 and the failure is
                        // recorded.
                        if (SystemClock.elapsedRealtime() - started < 120_000L) {
                            delay(1_000L)
                            continue
                        }
                        // Only the file is rewritten; the local status stays INSTALLED and the
                        // game start below still runs.
                        runCatching {
                            File(logPath).writeText("REGISTRATION_FAILED\r\n", Charsets.US_ASCII)
                        }
                        RuntimeLaunchDiagnostics.detail(
                            activity,
                            "DEPENDENCY_SETUP_STATE=REGISTRATION_FAILED; dependency=${kind.name}",
                        )
                    }
                }
                val finished = withContext(Dispatchers.Main) {
                    GameActivityStartGameTask(activity).run()
                }
                // If the start task reports not finished, the loop polls again after a second.
                if (finished) return
            }
            delay(1_000L)
        }
    }
}
