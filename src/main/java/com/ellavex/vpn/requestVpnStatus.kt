package com.ellavex.vpn

import android.content.Context
import android.content.Intent
import com.ellavex.vpn.vpn.NOLIGHTVpnService

/**
 * The service answers with its status broadcast, status_snapshot = true.
 */
fun requestVpnStatus(context: Context) {
    context.startService(Intent(context, NOLIGHTVpnService::class.java).setAction(NOLIGHTVpnService.ACTION_REQUEST_STATUS))
}
