/*
 * Runs one Steam app download or update as a WorkManager coroutine worker for a given owner
 * account. doWork validates the input and runs inside the download manager's runLocked block for
 * the app. Under a shared monitor it decides whether to retry, start an update or go straight on,
 * then hands off to downloadGame. downloadGame keeps one MutableStateFlow of progress: installer
 * callbacks merge into it, and a collector pushes each state to persisted progress, WorkManager
 * progress data and the foreground notification. Errors become failure data with a short message
 * and a diagnostic report, while cancellation is rethrown.
 */
package dev.aura.console.steam

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import aura.obfuscated.DownloadProgress
import aura.obfuscated.SyncLockProvider
import aura.obfuscated.ThroughputMeter
import aura.obfuscated.ThrottledProgressReporter
import aura.obfuscated.TransferFormat.mergeState
import aura.obfuscated.describeError
import aura.obfuscated.progressFlow
import com.winlator.core.RuntimeLaunchDiagnostics
import dev.aura.console.AuraApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as AuraApplication
        // A missing appId or owner falls back to 0, which the check below turns into a plain
        // failure that is never retried.
        val appId = inputData.getInt("appId", 0)
        val ownerSteamId = inputData.getLong("owner", 0L)
        val name = inputData.getString("name") ?: "Steam 游戏"
        if (appId <= 0 || ownerSteamId == 0L) return Result.failure()
        // The block's value, including the early return@runLocked exits, becomes doWork's Result.
        return app.downloadManager.runLocked(appId) {
            // Cancellation and the stopped flag are both checked before any file state is read,
            // and a stopped worker reports failure instead of throwing.
            currentCoroutineContext().ensureActive()
            if (isStopped) return@runLocked Result.failure()
            // The busy check and startUpdate run while this shared monitor is held, and returning
            // from inside releases it.
            synchronized(SyncLockProvider.instance.lock) {
            val runtimeBusy = app.downloadManager.hasGameFiles(appId) ||
                app.downloadManager.isUpdatePending(appId)
            // Cases: files present with an active runtime gives retry; files present without one
            // calls startUpdate, then downloads; only an update pending downloads without calling
            // startUpdate.
            if (runtimeBusy) {
                // A running game must not have its files replaced; try again later.
                if (RuntimeLaunchDiagnostics.isActive(app)) return@runLocked Result.retry()
                if (app.downloadManager.hasGameFiles(appId)) {
                    app.downloadManager.startUpdate(appId)
                }
            }
            }
            // onDownloadFinished runs whatever Result comes back, and runCatching keeps its errors
            // from changing that Result. A thrown cancellation skips it.
            downloadGame(app, appId, ownerSteamId, name).also {
                runCatching { app.downloadMonitor.onDownloadFinished() }
            }
        }
    }

    private suspend fun downloadGame(
        app: AuraApplication,
        appId: Int,
        ownerSteamId: Long,
        name: String,
    ): Result {
        // The saved (bytes, total) pair seeds both the reporter and the aggregate, so a resumed
        // task does not show zero.
        val resumeState = app.downloadManager.getProgress(appId)
        val progressReporter = ThrottledProgressReporter(
            initial = resumeState,
            clock = SystemClock::elapsedRealtime,
            emit = { bytes, total ->
                app.downloadManager.saveProgress(appId, bytes, total)
            },
        )
        val aggregate = MutableStateFlow(
            DownloadProgress(
                bytes = resumeState.first,
                total = resumeState.second,
                stage = "等待下载",
            ),
        )
        val notifier = DownloadNotifier(applicationContext, appId, id)
        // Stays false until the reservation is held and is passed to createForegroundInfo with
        // each emit.
        var foregroundStarted = false
        // Sends one state to three places; a null speed or remaining time is written as -1.
        suspend fun emit(
            progress: DownloadProgress,
        ) {
            progressReporter.update(progress)
            setProgress(
                Data.Builder()
                    .putLong("bytes", progress.bytes)
                    .putLong("total", progress.total)
                    .putString("stage", progress.stage)
                    .putLong("bytesPerSecond", progress.bytesPerSecond ?: -1L)
                    .putString("detail", progress.detail)
                    .putLong("remainingSeconds", progress.remainingSeconds ?: -1L)
                    .build(),
            )
            setForeground(notifier.createForegroundInfo(name, progress, foregroundStarted))
        }
        try {
            // Published before waiting for the reservation, so observers see the waiting stage at
            // once.
            emit(aggregate.value)
            // The task's creation time is carried in a "created:" tag.
            val wait = tags.firstOrNull { it.startsWith("created:") }
                ?.substringAfter(':')
                ?.toLongOrNull() ?: 0L
            app.gameState.steamSession.withReservation(wait) { config ->
                foregroundStarted = true
                aggregate.update { it.copy(stage = "正在连接") }
                emit(aggregate.value)
                app.sessionManager.ensureConnected()
                val owner = app.sessionManager.currentSession
                // A null session also fails here because ownerSteamId is never 0 at this point.
                // The exception ends up as failure data below.
                if (owner?.steamId != ownerSteamId) {
                    throw IllegalStateException("下载账户已变更，请重新添加任务")
                }
                val speedMeter = ThroughputMeter(SystemClock::elapsedRealtime)
                // coroutineScope returns only when progressJob ends, so the finally cancels it
                // after both success and error.
                coroutineScope {
                    val progressJob = launch {
                        progressFlow(
                            state = aggregate,
                            throughput = speedMeter,
                            clock = SystemClock::elapsedRealtime,
                        ).collect { progress -> emit(progress) }
                    }
                    try {
                        SteamDepotInstaller(
                            app.sessionManager,
                            app.downloadManager,
                            app.gameState,
                            config,
                        ).runInstall(
                            appId = appId,
                            onBytes = speedMeter::record,
                            onProgress = { update ->
                                aggregate.update { current -> mergeState(update, current) }
                            },
                        )
                    } finally {
                        progressJob.cancel()
                    }
                }
                // The collector is already cancelled, so the last merged state is published
                // explicitly.
                emit(aggregate.value)
            }
            val completed = Data.Builder()
                .putLong("bytes", aggregate.value.bytes)
                .putLong("total", aggregate.value.total)
                .build()
            return Result.success(completed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val netManager = applicationContext.getSystemService(
                ConnectivityManager::class.java,
            )
            val network = netManager.activeNetwork
            val capabilities = netManager.getNetworkCapabilities(network)
            // Both the error and the report are truncated to keep the failure Data small; a null
            // capabilities object prints the unknown marker.
            val diagnostic = buildString {
                appendLine("Aura Steam 下载诊断")
                appendLine("版本：0.1.83 (84)")
                appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL} / API ${Build.VERSION.SDK_INT}")
                appendLine("游戏：$appId / 阶段：${aggregate.value.stage} / 已完成字节：${aggregate.value.bytes}")
                appendLine("系统活动网络 VPN：${capabilities?.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN,
                ) ?: "未知"}")
                appendLine(describeError(e))
            }.take(1800)
            val failure = Data.Builder()
                .putString("error", (e.message ?: "下载失败，请重试").take(250))
                .putString("diagnostic", diagnostic)
                .build()
            return Result.failure(
                failure,
            )
        } finally {
            // Runs on success, failure and cancellation, so the reporter always gets the last
            // state flagged as final.
            progressReporter.update(aggregate.value, isFinalUpdate = true)
        }
    }
}
