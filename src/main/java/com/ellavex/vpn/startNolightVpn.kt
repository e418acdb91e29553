package com.ellavex.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.ellavex.vpn.vpn.NOLIGHTVpnService
import com.ellavex.vpn.vpn.NolightVpnConfigStore

/**
 * Records that a connection is wanted and starts the service with the given action. Without a
 * stored server link, or when the start fails, the toggle ends and alertMessage says why.
 */
fun startNolightVpn(
    context: Context,
    desiredConnected: MutableState<Boolean>,
    vpnConfigStore: NolightVpnConfigStore,
    isTogglingVpn: MutableState<Boolean>,
    alertMessage: MutableState<String?>,
    action: String,
) {
    if (vpnConfigStore.selectedVlessLink().isNullOrBlank()) {
        isTogglingVpn.value = false
        alertMessage.value = "Выберите сервер для подключения."
        return
    }
    desiredConnected.value = true
    vpnConfigStore.saveDesiredConnected(true)
    runCatching {
        context.startForegroundService(Intent(context, NOLIGHTVpnService::class.java).setAction(action))
    }.onFailure {
        desiredConnected.value = false
        vpnConfigStore.saveDesiredConnected(false)
        isTogglingVpn.value = false
        alertMessage.value = "Не удалось запустить VPN. Попробуйте ещё раз."
    }
}

/**
 * The counterpart of startNolightVpn: the connection is no longer wanted and the service stops.
 */
fun stopNolightVpn(context: Context, desiredConnected: MutableState<Boolean>, vpnConfigStore: NolightVpnConfigStore) {
    desiredConnected.value = false
    vpnConfigStore.saveDesiredConnected(false)
    runCatching {
        context.startService(Intent(context, NOLIGHTVpnService::class.java).setAction(NOLIGHTVpnService.ACTION_DISCONNECT))
    }
}
