package com.ellavex.vpn

import android.app.NotificationManager
import android.content.Context

object NolightNotifications {
    private const val CHANNEL_ID = "nolight_vpn_status"
    private const val NOTIFICATION_ID = 40_001

    fun postVpnStatus(context: Context, connected: Boolean, detail: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationApiCompat.newNotificationChannel(CHANNEL_ID, "Состояние VPN", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationApiCompat.newNotificationBuilder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nolight_launcher)
            .setContentTitle(if (connected) "VPN подключён" else "VPN отключён")
            .setContentText(detail)
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
