/*
 * Turns a per-server content-type function into an index lookup over the given list.
 */
package com.ellavex.vpn

import com.ellavex.vpn.core.VpnServer

class HomeScreenItemsContentType(private val contentType: (VpnServer) -> Any?, private val items: List<VpnServer>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
