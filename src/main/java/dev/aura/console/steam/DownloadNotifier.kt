/*
 * Builds the foreground notification for one WorkManager download. createForegroundInfo registers
 * the channel and lets ProgressNotificationFactory derive text, chip and promotion from the
 * DownloadProgress. It then assembles a NotificationCompat notification with open, dismiss and
 * pause intents. The intents are built once per instance, and lastLocale persists across calls.
 */
package dev.aura.console.steam

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import aura.obfuscated.DownloadProgress
import aura.obfuscated.LocalizedStrings
import aura.obfuscated.buildNotification
import aura.obfuscated.buildProgressStyle
import dev.aura.console.MainActivity
import dev.aura.console.R
import java.util.UUID

class DownloadNotifier(
  private val context: Context,
  private val notificationId: Int,
  private val downloadId: UUID,
) {
  /**
   * Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent for MainActivity;
   * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
   */
  private val openAppIntent = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
  /**
   * WorkManager's cancel intent for downloadId; the pause action below fires it.
   */
  private val cancelIntent = WorkManager.getInstance(context).createCancelPendingIntent(downloadId)
  private val dismissIntent =
    DownloadNotificationDismissReceiver.createDismissIntent(context, notificationId, downloadId)
  /**
   * Language tags from the last channel registration; null until the first call, so the channel is
   * always registered once.
   */
  private var lastLocale: String? = null

  fun createForegroundInfo(
    gameName: String,
    progress: DownloadProgress,
    compact: Boolean,
  ): ForegroundInfo {
    ensureChannel()
    val strings = LocalizedStrings(context)
    val compactNotification = buildNotification(
      progress = progress,
      sdkInt = Build.VERSION.SDK_INT,
      progressStyleEnabled = compact,
      forcePlainText = false,
      translate = strings::localize,
      extraText = strings.resolveMessageOrNull(progress),
    )
    // Stage label reported once installation has completed
    val isFinished = progress.stage == "安装完成"
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_aura_launcher)
      .setContentTitle(gameName.ifBlank { strings[R.string.aura_steam_game] })
      .setContentText(compactNotification.text)
      .setSubText(compactNotification.subText)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setOngoing(!isFinished)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setColor(context.getColor(R.color.aura_accent))
      .setColorized(false)
      .setRequestPromotedOngoing(compactNotification.requestPromotion)
      .setShortCriticalText(compactNotification.chipText)
      .setContentIntent(openAppIntent)
      .setDeleteIntent(dismissIntent)
    // Promoted notifications get the factory's progress style; otherwise a big-text style plus a
    // standard bar with a maximum of 10000, so a scaledPercent of 2500 fills a quarter.
    if (compactNotification.requestPromotion) {
      builder.setStyle(buildProgressStyle(progress))
    } else {
      builder.setStyle(NotificationCompat.BigTextStyle().bigText(compactNotification.text))
      builder.setProgress(DownloadProgress.PROGRESS_SCALE, progress.scaledPercent, !progress.isFinished)
    }
    // Once installed, the notification is no longer ongoing and offers no pause action.
    if (!isFinished) {
      builder.addAction(0, strings[R.string.aura_pause], cancelIntent)
    }
    return ForegroundInfo(
      notificationId,
      builder.build(),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )
  }

  private fun ensureChannel() {
    val locale = context.resources.configuration.locales.toLanguageTags()
    // Re-registering the same channel ID updates its name, so the label follows a language change;
    // an unchanged locale skips the system call.
    if (lastLocale == locale) return
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.aura_game_downloads),
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    lastLocale = locale
  }

  private companion object {
    const val CHANNEL_ID = "downloads"
  }
}
