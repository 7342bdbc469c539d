/*
 * Remembers dismissed download notifications per app id. createDismissIntent builds the broadcast,
 * onReceive checks it and stores the work id under the app id in private preferences, and
 * isDismissed compares a work id against that stored id. A later dismissal for the same app
 * replaces the earlier one.
 */
package dev.aura.console.steam

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

/**
 * Records, per app id, the work id of the download notification the user dismissed.
 */
class DownloadNotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appId = intent.getIntExtra(APP_ID_EXTRA, 0)
        val workId = intent.getStringExtra(WORK_ID_EXTRA) ?: return
        // The action carries the work id, so an action that doesn't match the extra is rejected.
        // App ids of zero or below are also ignored, which includes the default when the extra is
        // missing.
        if (appId <= 0 || intent.action != ACTION_DISMISSED_PREFIX + workId) {
            return
        }
        runCatching { UUID.fromString(workId) }.getOrElse { return }
        val prefs = dismissalPreferences(context)
        prefs.edit { putString(appId.toString(), workId) }
    }

    companion object {
        const val ACTION_DISMISSED_PREFIX = "dev.aura.console.DOWNLOAD_DISMISSED."
        const val APP_ID_EXTRA = "appId"
        const val WORK_ID_EXTRA = "workId"

        fun isDismissed(context: Context, appId: Int, workId: UUID): Boolean {
            return dismissalPreferences(context)
                .getString(appId.toString(), null) == workId.toString()
        }

        fun createDismissIntent(context: Context, appId: Int, workId: UUID): PendingIntent {
            // Putting the work id in the action keeps each download's PendingIntent distinct, so
            // request code 0 with FLAG_UPDATE_CURRENT does not replace another download's intent.
            val intent = Intent(context, DownloadNotificationDismissReceiver::class.java)
                .setAction(ACTION_DISMISSED_PREFIX + workId)
                .putExtra(APP_ID_EXTRA, appId)
                .putExtra(WORK_ID_EXTRA, workId.toString())
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun dismissalPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("download_notification_dismissals", Context.MODE_PRIVATE)
        }
    }
}
