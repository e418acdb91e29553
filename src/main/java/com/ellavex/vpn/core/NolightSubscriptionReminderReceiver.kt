/*
 * Shows the subscription reminder notification when the alarm broadcast carries the reminder
 * action, using the days and plan read back from the intent.
 */
package com.ellavex.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NolightSubscriptionReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so the receiver can't post a reminder without the matching
        // action.
        if (!NolightSubscriptionReminder.isReminderAction(intent.action)) return
        NolightSubscriptionReminder.showNotification(
            context,
            NolightSubscriptionReminder.daysFrom(intent),
            NolightSubscriptionReminder.planFrom(intent),
        )
    }
}
