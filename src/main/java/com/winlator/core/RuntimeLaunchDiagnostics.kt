package com.winlator.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Process
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.UUID

/**
 * Records the latest game launch in files/diagnostics/launch: a state file (launch id, game,
 * container, whether it is still running, whether its report waits to be shown) and the report
 * text. A launch is active from begin until finished, or until the process that began it dies;
 * install finds such a launch at the next start and marks it interrupted. A finished report waits
 * to be shown when it was interrupted or startup debug is on, until acknowledged.
 */
object RuntimeLaunchDiagnostics {
    private const val MAX_REPORT_CHARS = 262_144
    private val lock = Any()

    private fun dir(context: Context) = File(context.applicationContext.filesDir, "diagnostics/launch")

    private fun stateFile(context: Context) = File(dir(context), "state.properties")

    private fun reportFile(context: Context) = File(dir(context), "report.txt")

    private fun readState(context: Context): Properties? = stateFile(context).takeIf { it.isFile }?.let { file ->
        runCatching { Properties().apply { file.inputStream().use(::load) } }.getOrNull()
    }

    private fun writeState(context: Context, state: Properties) {
        dir(context).mkdirs()
        val temporary = File(dir(context), "state.tmp")
        temporary.outputStream().use { state.store(it, null) }
        check(temporary.renameTo(stateFile(context)))
    }

    private fun append(context: Context, text: String) {
        val file = reportFile(context)
        if (file.length() + text.length > MAX_REPORT_CHARS) return
        file.appendText(text.trimEnd() + "\n")
    }

    private fun Properties.active() = getProperty("active") == "true"

    fun install(application: Application) {
        RuntimeDiagnostics.enabled(application)
        synchronized(lock) {
            val state = readState(application) ?: return
            if (state.active() && state.getProperty("pid") != Process.myPid().toString()) {
                append(application, "LAUNCH_INTERRUPTED_V1 reason=PROCESS_ENDED; at=${System.currentTimeMillis()}")
                state.setProperty("active", "false")
                state.setProperty("pending", "true")
                writeState(application, state)
            }
        }
    }

    /** Starts a new launch record, replacing the previous one, and returns its launch id. */
    fun begin(context: Context, gameId: Int, containerId: Int): String = synchronized(lock) {
        val launchId = UUID.randomUUID().toString()
        val started = System.currentTimeMillis()
        dir(context).mkdirs()
        reportFile(context).writeText(
            "RUNTIME_LAUNCH_V1 launch=$launchId; game=$gameId; container=$containerId; started=$started\n",
        )
        writeState(context, Properties().apply {
            setProperty("launchId", launchId)
            setProperty("gameId", gameId.toString())
            setProperty("containerId", containerId.toString())
            setProperty("pid", Process.myPid().toString())
            setProperty("active", "true")
            setProperty("pending", "false")
            setProperty("started", started.toString())
        })
        launchId
    }

    /** Adds a line to the active launch's report; without an active launch nothing is kept. */
    fun detail(context: Context, text: String) {
        synchronized(lock) {
            if (readState(context)?.active() == true) append(context, text)
        }
    }

    fun isActive(context: Context): Boolean = synchronized(lock) { readState(context)?.active() == true }

    /**
     * True while the activity's own launch is active and either was started with startup debug or
     * debug mode is on (dependency launches carry no startup-debug extra).
     */
    fun isCollecting(activity: Activity): Boolean {
        val state = synchronized(lock) { readState(activity) } ?: return false
        return state.active() &&
            activity.intent.getStringExtra("aura_launch_id") == state.getProperty("launchId") &&
            (activity.intent.getBooleanExtra("aura_startup_debug", false) || RuntimeDiagnostics.enabled(activity))
    }

    /** Ends the active launch. */
    fun finished(context: Context) {
        synchronized(lock) {
            val state = readState(context)?.takeIf { it.active() } ?: return
            append(context, "LAUNCH_FINISHED_V1 at=${System.currentTimeMillis()}")
            state.setProperty("active", "false")
            state.setProperty("pending", RuntimeDiagnostics.enabled(context).toString())
            writeState(context, state)
        }
    }

    fun acknowledge(context: Context) {
        synchronized(lock) {
            val state = readState(context) ?: return
            state.setProperty("pending", "false")
            writeState(context, state)
        }
    }

    /** The report of the ended launch while it waits to be shown, else null. */
    fun pendingReport(context: Context): String? {
        synchronized(lock) {
            val state = readState(context) ?: return null
            if (state.active() || state.getProperty("pending") != "true") return null
            return runCatching { reportFile(context).readText() }.getOrNull()
        }
    }

    fun latestLaunch(context: Context): RuntimeLaunchSnapshot? {
        synchronized(lock) {
            val state = readState(context) ?: return null
            return RuntimeLaunchSnapshot(
                launchId = state.getProperty("launchId").orEmpty(),
                gameId = state.getProperty("gameId")?.toIntOrNull() ?: 0,
                containerId = state.getProperty("containerId")?.toIntOrNull() ?: 0,
                active = state.active(),
                report = runCatching { reportFile(context).readText() }.getOrDefault(""),
                timeLabel = state.getProperty("started")?.toLongOrNull()
                    ?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(it)) }.orEmpty(),
            )
        }
    }

    /**
     * Adds the program counter of each thread of this process (from /proc/self/task), up to 64
     * threads, to the report while the activity is collecting.
     */
    fun nativePcSnapshot(activity: Activity, reason: String) {
        if (!isCollecting(activity)) return
        val threads = File("/proc/self/task").listFiles().orEmpty().sortedBy { it.name }.take(64)
            .mapNotNull { task ->
                runCatching {
                    val stat = File(task, "stat").readText()
                    val name = stat.substringAfter('(').substringBeforeLast(')')
                    // Fields after the name start at field 3 (state); kstkeip is field 30.
                    val pc = stat.substringAfterLast(") ").split(' ')[27].toLong()
                    "$name:${pc.toString(16)}"
                }.getOrNull()
            }
        detail(activity, "NATIVE_PC_SNAPSHOT_V1 reason=$reason; threads=${threads.size}; ${threads.joinToString(" ")}")
    }
}
