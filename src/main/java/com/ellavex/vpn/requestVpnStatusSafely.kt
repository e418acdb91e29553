/*
 * Requests VPN status and discards any exception that requestVpnStatus throws.
 */
package com.ellavex.vpn

import android.content.Context

internal suspend fun requestVpnStatusSafely(context: Context) {
    runCatching {
        requestVpnStatus(context)
    }
}
