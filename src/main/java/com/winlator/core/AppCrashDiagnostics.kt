/*
 * Reports the app's most recent abnormal end. install chains a default uncaught-exception handler
 * that saves a timestamped stack trace. refresh compares that file with the newest qualifying
 * entry in the system's exit history and returns whichever is newer. Both sources are filtered by
 * the cutoff time that clear writes. lastExit reads the latest launch from
 * RuntimeLaunchDiagnostics to tell exits during a game from other system kills. stage reaches the
 * system summary only after install has stored the application.
 */
package com.winlator.core

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the latest crash of the app process. Uncaught Java exceptions are written to
 * files/diagnostics/crash/java.txt by the handler install sets up; native crashes, ANRs and
 * system kills come from the system's exit history (Android 11+). The current screen, set through
 * stage, goes into both. clear hides everything up to now.
 */
object AppCrashDiagnostics {
    @Volatile
    private var stage = "启动"
    private var application: Application? = null

    private fun dir(context: Context) = File(context.applicationContext.filesDir, "diagnostics/crash")

    private fun javaFile(context: Context) = File(dir(context), "java.txt")

    private fun clearedFile(context: Context) = File(dir(context), "cleared-at")

    fun install(application: Application) {
        this.application = application
        // The previous handler is kept and called after the file is written, so the existing crash
        // handling still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                dir(application).mkdirs()
                // The first line is the epoch millis that refresh parses. writeText overwrites, so
                // only the latest crash is kept, with its trace capped at 32,000 characters.
                javaFile(application).writeText(
                    "${System.currentTimeMillis()}\n" +
                        "Stage: $stage\nThread: ${thread.name}\n" +
                        error.stackTraceToString().take(32_000),
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** Notes the screen the user is on, for the next crash report. */
    fun stage(label: String) {
        stage = label
        // setProcessStateSummary exists from Android 11. The system stores the label with the exit
        // record, and lastExit reads it back as "Stage".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                application?.getSystemService(ActivityManager::class.java)
                    ?.setProcessStateSummary(label.toByteArray(Charsets.UTF_8))
            }
        }
    }

    fun refresh(context: Context): CrashRecord? {
        // A missing or unparsable marker gives 0, so every record counts.
        val clearedAt = runCatching { clearedFile(context).readText().trim().toLong() }.getOrDefault(0L)
        val javaCrash = runCatching {
            val text = javaFile(context).readText()
            val time = text.substringBefore('\n').toLong()
            time to text.substringAfter('\n')
        }.getOrNull()?.takeIf { it.first > clearedAt }
        val exit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lastExit(context, clearedAt) else null
        return when {
            // The newer source wins, and a tie goes to the Java crash. For example, a Java crash
            // at 1000 and an exit at 1500 return the exit; an exit at 1000 returns the Java crash.
            javaCrash != null && (exit == null || exit.first <= javaCrash.first) ->
                CrashRecord(CrashRecord.Kind.JAVA_EXCEPTION, timeLabel(javaCrash.first), "App 异常崩溃\n${javaCrash.second}")
            exit != null -> exit.second
            else -> null
        }
    }

    fun clear(context: Context) {
        dir(context).mkdirs()
        javaFile(context).delete()
        // The system exit history cannot be erased, so a cutoff time is written and refresh and
        // lastExit drop anything not after it.
        clearedFile(context).writeText(System.currentTimeMillis().toString())
    }

    // The newest abnormal exit after clearedAt. Java crashes are left to the handler's own record.
    private fun lastExit(context: Context, clearedAt: Long): Pair<Long, CrashRecord>? {
        val manager = context.getSystemService(ActivityManager::class.java) ?: return null
        val gameLaunch = RuntimeLaunchDiagnostics.latestLaunch(context)
        // An exit counts as during a game only if the launch was marked interrupted and the exit
        // time is at or after its started= value. For example, "started=5000" gives 5000; with no
        // digits, MAX_VALUE means no exit qualifies.
        val interrupted = gameLaunch?.report?.contains("LAUNCH_INTERRUPTED_V1") == true
        val launchStart = gameLaunch?.report?.substringAfter("started=", "")?.takeWhile(Char::isDigit)?.toLongOrNull() ?: Long.MAX_VALUE
        // Requests up to 16 entries, newest first. The loop breaks at the first one at or before
        // the cutoff, since the rest are older.
        for (info in manager.getHistoricalProcessExitReasons(context.packageName, 0, 16)) {
            if (info.timestamp <= clearedAt) break
            val duringGame = interrupted && info.timestamp >= launchStart
            val (kind, reason) = when (info.reason) {
                ApplicationExitInfo.REASON_CRASH_NATIVE -> CrashRecord.Kind.NATIVE_CRASH to "原生崩溃"
                ApplicationExitInfo.REASON_ANR -> CrashRecord.Kind.ANR to "应用无响应"
                ApplicationExitInfo.REASON_LOW_MEMORY -> systemKind(duringGame) to "系统内存回收"
                ApplicationExitInfo.REASON_SIGNALED -> systemKind(duringGame) to "进程被信号结束"
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> systemKind(duringGame) to "系统资源限制"
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> systemKind(duringGame) to "进程初始化失败"
                // A self exit is reported only during an interrupted game. Every unlisted reason,
                // including Java crashes, is skipped with continue.
                ApplicationExitInfo.REASON_EXIT_SELF ->
                    if (duringGame) CrashRecord.Kind.GAME_INTERRUPTED to "游戏期间 App 进程自行退出" else continue
                else -> continue
            }
            val report = buildString {
                appendLine(reason)
                appendLine("Time: ${timeLabel(info.timestamp)}")
                appendLine("Status: ${info.status}; importance: ${info.importance}; pss: ${info.pss} kB; rss: ${info.rss} kB")
                info.processStateSummary?.let { appendLine("Stage: ${String(it, Charsets.UTF_8)}") }
                info.description?.let { appendLine("Description: $it") }
                // Traces are attached only for ANRs and native crashes, capped at 32,000
                // characters; if reading fails, the report goes out without one.
                if (info.reason == ApplicationExitInfo.REASON_ANR || info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    runCatching { info.traceInputStream?.bufferedReader()?.use { it.readText().take(32_000) } }
                        .getOrNull()?.let { append(it) }
                }
            }
            // The first entry that passes is the newest, so it is returned at once.
            return info.timestamp to CrashRecord(kind, timeLabel(info.timestamp), report)
        }
        return null
    }

    private fun systemKind(duringGame: Boolean) =
        if (duringGame) CrashRecord.Kind.GAME_INTERRUPTED else CrashRecord.Kind.SYSTEM_KILLED

    /**
     * Formats in the device's default time zone, matching the labels RuntimeLaunchDiagnostics
     * produces.
     */
    private fun timeLabel(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(time))
}
