/*
 * Static wrappers, callable from Java, that build a notification builder or channel for a channel
 * id and take the VPN service out of the foreground with the given flags.
 */
package com.ellavex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import com.ellavex.vpn.vpn.NOLIGHTVpnService

object NotificationApiCompat {
    @JvmStatic
    fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun newNotificationChannel(channelId: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(channelId, name, importance)
    }

    @JvmStatic
    fun stopForegroundCompat(service: NOLIGHTVpnService, flags: Int) {
        service.stopForeground(flags)
    }
}
