package com.ellavex.vpn.vpn

import android.net.Network
import android.net.VpnService
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// PLACEHOLDER to be replaced
class NOLIGHTVpnService : VpnService() {
    enum class ServiceState { Idle, Connecting, Connected, Reconnecting }

    internal val lifecycleMutex = Mutex()
    internal var reconnectJob: Job? = null
    internal var watchdogJob: Job? = null
    internal var currentNetwork: Network? = null
    internal var stopRequested = false
    internal var state = ServiceState.Idle

    internal suspend fun startOrRecoverLocked(restart: Boolean) {}
    internal fun choosePreferredNetwork(): Network? = null
    internal fun findPreferredUnderlyingNetwork(): Network? = null
    internal fun updateNotification(text: String) {}
    internal fun sendStatus() {}
    internal fun stopNativeLocked(): Boolean = true
    internal fun markNativeStopFailureLocked() {}
    internal fun closeTunnelNow() {}

    companion object {
        const val ACTION_DISCONNECT = "com.ellavex.vpn.action.DISCONNECT"
        const val ACTION_REQUEST_STATUS = "com.ellavex.vpn.action.REQUEST_STATUS"
    }
}
