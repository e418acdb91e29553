/*
 * After the delay, takes the lifecycle lock, clears the pending reconnect job and restarts only if
 * a connection is still wanted.
 */
package com.ellavex.vpn.vpn

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun NOLIGHTVpnService.reconnectAfterDelay(delayMs: Long) {
    delay(delayMs)
    lifecycleMutex.withLock {
        reconnectJob = null
        if (NolightVpnConfigStore(this).wantsConnected()) startOrRecoverLocked(false)
    }
}
