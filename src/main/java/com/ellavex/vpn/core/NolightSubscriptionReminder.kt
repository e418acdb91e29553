/*
 * Schedules reminder alarms ahead of subscription expiry and shows the matching notification when
 * one fires. schedule first cancels every earlier alarm. It then derives an expiry time and sets
 * one exact-ish alarm per threshold. Each alarm carries its day count and plan name in a
 * PendingIntent aimed at NolightSubscriptionReminderReceiver. The internal accessors read those
 * extras back before showNotification posts the reminder.
 */
package com.ellavex.vpn.core

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ellavex.vpn.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object NolightSubscriptionReminder {
  private const val ACTION_REMINDER = "com.ellavex.vpn.action.SUBSCRIPTION_REMINDER"
  private const val CHANNEL_ID = "nolight_subscription"
  private const val EXTRA_DAYS = "days"
  private const val EXTRA_PLAN = "plan"
  /**
   * Days before expiry at which a reminder fires; each value also keys its own alarm and
   * notification id.
   */
  private val thresholds = intArrayOf(7, 5, 3, 1, 0)

  fun schedule(context: Context, subscription: SubscriptionState) {
    // Clearing first means a renewed or cancelled subscription never leaves stale alarms behind.
    cancel(context)
    if (!subscription.active) return

    val now = System.currentTimeMillis()
    // An unparseable expiresAt also yields null, so it falls back to daysLeft from now; with
    // neither, nothing is scheduled.
    val expiry = subscription.expiresAt?.let(::parseIsoMillis)
      ?: if (subscription.daysLeft > 0) now + TimeUnit.DAYS.toMillis(subscription.daysLeft.toLong()) else return
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    thresholds.forEach { daysBefore ->
      val triggerAt = expiry - TimeUnit.DAYS.toMillis(daysBefore.toLong())
      // Thresholds more than five minutes past are skipped. With expiry four days out, 7 and 5 are
      // dropped and 3, 1, 0 are set. Slightly late ones are pushed to two seconds from now.
      if (triggerAt >= now - TimeUnit.MINUTES.toMillis(5)) {
        alarmManager.setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          triggerAt.coerceAtLeast(now + 2_000L),
          reminderIntent(context, daysBefore, subscription.planName),
        )
      }
    }
  }

  fun cancel(context: Context) {
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    thresholds.forEach { daysBefore ->
      alarmManager.cancel(reminderIntent(context, daysBefore, ""))
    }
  }

  private fun reminderIntent(context: Context, daysBefore: Int, planName: String): PendingIntent {
    val intent = Intent(context, NolightSubscriptionReminderReceiver::class.java)
      .setAction(ACTION_REMINDER)
      .putExtra(EXTRA_DAYS, daysBefore)
      .putExtra(EXTRA_PLAN, planName)
    // The request code 20_000 + daysBefore keeps the five alarms distinct. Alarm matching ignores
    // extras, so cancel can pass an empty plan name.
    return PendingIntent.getBroadcast(
      context,
      20_000 + daysBefore,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun parseIsoMillis(value: String): Long? {
    val clean = value.trim()
    val formats = listOf(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd",
    )
    // Patterns are tried in order in UTC. Parsing needs only a matching prefix, so a timestamp
    // with an offset falls through to the date-only pattern and reads as midnight UTC of that
    // date.
    for (format in formats) {
      val millis = runCatching {
        SimpleDateFormat(format, Locale.US).apply {
          timeZone = TimeZone.getTimeZone("UTC")
        }.parse(clean)?.time
      }.getOrNull()
      if (millis != null) return millis
    }
    return null
  }

  @Suppress("DEPRECATION")
  internal fun showNotification(context: Context, daysBefore: Int, planName: String) {
    ensureChannel(context)
    val manager = context.getSystemService(NotificationManager::class.java)
    val title = if (daysBefore == 0) "Подписка NOLIGHT заканчивается сегодня" else "До окончания NOLIGHT осталось $daysBefore дн."
    val text = planName.ifBlank { "Откройте приложение, чтобы продлить доступ" }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(context, CHANNEL_ID)
    } else {
      Notification.Builder(context)
    }
    val notification = builder
      .setSmallIcon(R.drawable.ic_nolight_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(Notification.BigTextStyle().bigText("$text. Продлите тариф, чтобы VPN не отключился."))
      .setAutoCancel(true)
      .build()
    // Each threshold posts under its own id, so a repeat for the same day replaces the earlier
    // notice.
    manager.notify(30_000 + daysBefore, notification)
  }

  private fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java)
    // Channels exist only from API 26 and are created once; later calls return early.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Подписка NOLIGHT", NotificationManager.IMPORTANCE_DEFAULT),
    )
  }

  internal fun isReminderAction(action: String?): Boolean = action == ACTION_REMINDER

  internal fun daysFrom(intent: Intent): Int = intent.getIntExtra(EXTRA_DAYS, 0)

  internal fun planFrom(intent: Intent): String = intent.getStringExtra(EXTRA_PLAN).orEmpty()
}
