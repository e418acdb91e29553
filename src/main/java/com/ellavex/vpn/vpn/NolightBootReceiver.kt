/*
 * On device boot, starts the VPN service with the connect action, but only when a connection is
 * still wanted, a server link is stored and the cached profile is active.
 */
package com.ellavex.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ellavex.vpn.core.NolightLocalCache

class NolightBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val store = NolightVpnConfigStore(context)
        val profile = NolightLocalCache(context).read()?.first
        // A missing cached profile counts as inactive, so nothing starts.
        if (!store.wantsConnected() || store.selectedVlessLink().isNullOrBlank() || profile?.active != true) return
        val serviceIntent = Intent(context, NOLIGHTVpnService::class.java)
            .setAction(NOLIGHTVpnService.ACTION_CONNECT)
        // From Android O, a start from the background needs startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
