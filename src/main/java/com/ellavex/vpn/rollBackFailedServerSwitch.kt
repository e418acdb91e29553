/*
 * Works only through the caller's MutableState holders and the config store; the rollback path
 * returns before the toggle flag and transition target are reset here.
 */
package com.ellavex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.VpnServer
import com.ellavex.vpn.vpn.NOLIGHTVpnService
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import kotlinx.coroutines.delay

// Falls back to the previous server when a switch failed, otherwise syncs the UI with the service state.
internal suspend fun rollBackFailedServerSwitch(
    remaining: Long,
    running: Boolean,
    serviceError: String?,
    vpnConfigStore: NolightVpnConfigStore,
    isTogglingVpn: MutableState<Boolean>,
    rollbackServer: MutableState<VpnServer?>,
    state: MutableState<NolightUiState>,
    vpnConnectionIssue: MutableState<String?>,
    vpnToggleStartedAt: MutableState<Long>,
    vpnTransitionTarget: MutableState<VpnTransitionTarget>,
    context: Context,
    desiredConnected: MutableState<Boolean>,
    alertMessage: MutableState<String?>
) {
    // Waits out the remaining toggle time only while a toggle is in progress; zero or negative
    // remaining skips the wait.
    if (isTogglingVpn.value && remaining > 0L) {
        delay(remaining)
    }
    // A rollback is tried only when the service is not running and reported a non-blank error;
    // otherwise rollback is null.
    val rollback: VpnServer? = if (running || serviceError.isNullOrBlank()) {
        null
    } else {
        rollbackServer.value
    }
    // A stored server without a link cannot be reconnected, so it falls through to the plain sync
    // below.
    if (rollback != null && !rollback.vlessLink.isNullOrBlank()) {
        rollbackServer.value = null
        state.value = state.value.copy(isProtected = false, selectedServer = rollback)
        vpnConfigStore.saveSelectedServer(rollback.code, rollback.vlessLink)
        vpnConnectionIssue.value = context.getString(R.string.server_switch_restored)
        beginVpnTransition(vpnToggleStartedAt, vpnTransitionTarget, isTogglingVpn, VpnTransitionTarget.Connect)
        startNolightVpn(
            context,
            desiredConnected,
            vpnConfigStore,
            isTogglingVpn,
            alertMessage,
            NOLIGHTVpnService.ACTION_RECONNECT
        )
        return
    }
    // Without a rollback the stored server is dropped, protection follows running, and the
    // transition ends.
    rollbackServer.value = null
    state.value = state.value.copy(isProtected = running)
    isTogglingVpn.value = false
    vpnTransitionTarget.value = VpnTransitionTarget.None
}
