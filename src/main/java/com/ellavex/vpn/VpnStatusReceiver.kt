/*
 * Turns status broadcasts from the VPN service into shared UI state: the protected flag, toggle
 * spinner, transition target, connection issue text, alerts and notifications. Snapshot broadcasts
 * change only the protected flag. A broadcast saying connection is no longer wanted resets
 * everything at once. Other results are applied only after the rest of a minimum toggle
 * transition. While rollbackServer holds the previous server, a failed switch can restore it.
 */
package com.ellavex.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.VpnServer
import com.ellavex.vpn.vpn.NOLIGHTVpnService
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VpnStatusReceiver(
    private val vpnConfigStore: NolightVpnConfigStore,
    private val scope: CoroutineScope,
    private val desiredConnected: MutableState<Boolean>,
    private val vpnToggleStartedAt: MutableState<Long>,
    private val uiState: MutableState<NolightUiState>,
    private val rollbackServer: MutableState<VpnServer?>,
    private val vpnConnectionIssue: MutableState<String?>,
    private val isTogglingVpn: MutableState<Boolean>,
    private val vpnTransitionTarget: MutableState<VpnTransitionTarget>,
    private val alertMessage: MutableState<String?>,
    private val context: Context
) : BroadcastReceiver() {
    override fun onReceive(appContext: Context, intent: Intent) {
        if (intent.action != NOLIGHTVpnService.ACTION_STATUS) {
            return
        }
        val running = intent.getBooleanExtra("running", false)
        // Falls back to the stored preference when the broadcast leaves out the flag.
        val desired = intent.getBooleanExtra("desired_connected", vpnConfigStore.wantsConnected())
        desiredConnected.value = desired
        val snapshot = intent.getBooleanExtra("status_snapshot", false)
        val error = intent.getStringExtra("error")
        // Time still left of the minimum 2.4 s toggle transition.
        val spinnerDelay = (2_400L - (System.currentTimeMillis() - vpnToggleStartedAt.value)).coerceAtLeast(0L)
        // Snapshots only report the current state, so the spinner, issue and held server are left
        // untouched.
        if (snapshot) {
            uiState.value = uiState.value.copy(isProtected = running)
            return
        }
        // When connection is not wanted, everything resets immediately, with no transition delay,
        // and only an error raises an alert.
        if (!desired) {
            rollbackServer.value = null
            vpnConnectionIssue.value = null
            uiState.value = uiState.value.copy(isProtected = false)
            isTogglingVpn.value = false
            vpnTransitionTarget.value = VpnTransitionTarget.None
            if (!error.isNullOrBlank()) {
                alertMessage.value = error
            }
            return
        }
        // While a previous server is held, a stop without an error is ignored, so the spinner and
        // held server wait for a later broadcast.
        if (!running && error.isNullOrBlank() && rollbackServer.value != null) {
            return
        }
        // A switch that failed with an error while the previous server is held restores that server.
        if (!running && !error.isNullOrBlank() && rollbackServer.value != null) {
            // The helper gets the remaining delay and does its own waiting.
            scope.launch {
                rollBackFailedServerSwitch(
                    spinnerDelay, running, error, vpnConfigStore, isTogglingVpn, rollbackServer, uiState,
                    vpnConnectionIssue, vpnToggleStartedAt, vpnTransitionTarget, context, desiredConnected, alertMessage
                )
            }
            return
        }
        // Set before the delay so the issue shows during the spinner; a running service clears any
        // old issue.
        vpnConnectionIssue.value = if (!running) error else null
        scope.launch {
            if (spinnerDelay > 0) {
                delay(spinnerDelay)
            }
            uiState.value = uiState.value.copy(isProtected = running)
            isTogglingVpn.value = false
            vpnTransitionTarget.value = VpnTransitionTarget.None
            if (running) {
                // A successful connection ends the switch, so the held server is dropped.
                if (rollbackServer.value != null) {
                    rollbackServer.value = null
                }
                NolightNotifications.postVpnStatus(context, connected = true)
            } else {
                // A connection notification is posted only on success or on a stop that has an
                // error.
                if (!error.isNullOrBlank()) {
                    vpnConnectionIssue.value = error
                    NolightNotifications.postVpnStatus(context, connected = false, detail = error)
                } else {
                    // Reached with a held server only if one was set during the delay, since such
                    // broadcasts return earlier.
                    rollbackServer.value?.let { previous ->
                        rollbackServer.value = null
                        uiState.value = uiState.value.copy(selectedServer = previous)
                        // Persists the restored server so the stored choice matches the UI; a null
                        // link is saved as an empty string.
                        vpnConfigStore.saveSelectedServer(previous.code, previous.vlessLink.orEmpty())
                        vpnConnectionIssue.value = context.getString(R.string.server_switch_restored)
                    } ?: run {
                        vpnConnectionIssue.value = null
                    }
                }
            }
        }
    }
}
