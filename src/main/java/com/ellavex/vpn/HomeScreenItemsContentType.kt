package com.ellavex.vpn

import com.ellavex.vpn.core.VpnServer

class HomeScreenItemsContentType(contentType: (VpnServer) -> Any?, items: List<VpnServer>) : (Int) -> Any? {
    private val contentType: (VpnServer) -> Any? = contentType
    private val items: List<VpnServer> = items
    override fun invoke(i: Int): Any? {
        // Same index lookup as the key; out-of-range indices throw.
        return contentType(items[i])
    }
}
