/*
 * A WorkManager worker that runs a non-forced component update check and then a non-forced
 * download sync, always reporting success.
 */
package dev.aura.console.runtime.updates

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.aura.console.AuraApplication

class ComponentCheckWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // The cast throws if the application class is not AuraApplication.
        val app = applicationContext as AuraApplication
        app.componentUpdater.runUpdateCheck(force = false)
        app.downloadMonitor.syncDownloads(force = false)
        return Result.success()
    }
}
