package com.ellavex.vpn.vpn

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

// Debounced reaction to a change of the underlying network: restarts the tunnel on the new network.
internal suspend fun NOLIGHTVpnService.runNetworkUpdate() {
    // Waiting 1.5 s lets a burst of network callbacks settle first.
    delay(1_500L)
    lifecycleMutex.withLock {
        val selectedNetwork = choosePreferredNetwork() ?: findPreferredUnderlyingNetwork()
        // Skip when the network is unchanged, a stop is pending, or no connection is wanted.
        if (selectedNetwork == currentNetwork || stopRequested || !NolightVpnConfigStore(this).wantsConnected()) {
            return@withLock
        }
        currentNetwork = selectedNetwork
        state = NOLIGHTVpnService.ServiceState.Reconnecting
        updateNotification(if (selectedNetwork == null) "Сеть недоступна" else "Смена сети, переподключение")
        sendStatus()
        watchdogJob?.cancel()
        watchdogJob = null
        val stopped = stopNativeLocked()
        // If the native core did not stop, the tunnel stays and no restart happens.
        if (!stopped) {
            markNativeStopFailureLocked()
            return@withLock
        }
        closeTunnelNow()
        runCatching { setUnderlyingNetworks(null) }
        // Without a network there is nothing to reconnect to yet.
        if (selectedNetwork != null) startOrRecoverLocked(false)
    }
}
