package com.ellavex.vpn

import androidx.compose.runtime.MutableState

fun beginVpnTransition(
    vpnToggleStartedAt: MutableState<Long>,
    vpnTransitionTarget: MutableState<VpnTransitionTarget>,
    isTogglingVpn: MutableState<Boolean>,
    target: VpnTransitionTarget,
) {
    vpnToggleStartedAt.value = System.currentTimeMillis()
    vpnTransitionTarget.value = target
    isTogglingVpn.value = true
}
