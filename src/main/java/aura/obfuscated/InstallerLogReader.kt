/*
 * Turns repeated polls of an installer log directory into progress snapshots. Each
 * readInstallStatus call sums the .log files and restarts the elapsed timer whenever their total
 * size or newest modification time changes. It then scans the tail of installer.log for the last
 * phase marker, error code and apply result. The phase is kept in state between calls, so
 * successive calls on one instance build on each other.
 */
package aura.obfuscated

import java.io.File
import java.util.Locale

internal class InstallerLogReader(val logDir: File) {
    /**
     * The first call always counts as a change because these start at -1.
     */
    var lastTotalSize: Long = -1
    var lastModifiedMillis: Long = -1
    var startTimeMillis: Long = 0
    var state: SetupPhase = SetupPhase.WAITING_FOR_LOG

    /** Builds the current install status from installer logs and elapsed time. */
    fun readInstallStatus(nowMillis: Long): VisualCppInstallProgress {
        val bundler = LogFiles
        val logs = bundler.listInstallerLogs(logDir).filter { it.extension == "log" }
        val totalSize = logs.sumOf { it.length() }
        val newestModified = logs.maxOfOrNull { it.lastModified() } ?: 0L

        // Elapsed time therefore measures how long the logs have stayed unchanged: with activity
        // seen at 10,000 ms and a poll at 13,500 ms, it reports 3,500.
        if (lastTotalSize != totalSize || lastModifiedMillis != newestModified) {
            lastTotalSize = totalSize
            lastModifiedMillis = newestModified
            startTimeMillis = nowMillis
        }

        val primaryLog = logs.firstOrNull { it.name == "installer.log" }
        // A missing installer.log or a failed tail read yields empty text, so no pattern matches.
        val stateText = primaryLog?.let { runCatching { bundler.readLogTail(it) }.getOrNull() }.orEmpty()
        val phaseMatch = STATE_PATTERN
            .findAll(stateText)
            .lastOrNull()
            ?.value

        state = when (phaseMatch) {
            "Detect begin" -> SetupPhase.DETECTING
            "Plan begin" -> SetupPhase.PLANNING
            "Apply begin" -> SetupPhase.APPLYING
            "Apply complete" -> SetupPhase.FINISHING
            else -> when {
                // Without a marker, no log bytes means still waiting, the first bytes mean
                // STARTING, and otherwise the previous phase persists.
                totalSize == 0L -> SetupPhase.WAITING_FOR_LOG
                state == SetupPhase.WAITING_FOR_LOG -> SetupPhase.STARTING
                else -> state
            }
        }

        val elapsed = (nowMillis - startTimeMillis).coerceAtLeast(0L)
        val exitCode = bundler.readInstallerExitCode(logDir)
        val errorCode = ERROR_PATTERN
            .findAll(stateText)
            .lastOrNull()
            ?.groupValues
            ?.get(1)
            ?.lowercase(Locale.ROOT)
        val result = RESULT_PATTERN
            .findAll(stateText)
            .lastOrNull()
            ?.groupValues
            ?.get(1)
            ?.lowercase(Locale.ROOT)
        return VisualCppInstallProgress(state, elapsed, totalSize, exitCode, errorCode, result)
    }
    companion object {
        /** Matches VC++ installer state markers in log output. */
        private val STATE_PATTERN = Regex("Detect begin|Plan begin|Apply begin|Apply complete")
        private val ERROR_PATTERN = Regex("\\bError (0x[0-9a-fA-F]{8})\\b")
        private val RESULT_PATTERN = Regex("Apply complete, result: (0x[0-9a-fA-F]{1,8})\\b")
    }
}
