package com.ellavex.vpn

import com.ellavex.vpn.core.VpnServer

class HomeScreenItemsKey(key: (VpnServer) -> Any, items: List<VpnServer>) : (Int) -> Any {
    private val key: (VpnServer) -> Any = key
    private val items: List<VpnServer> = items
    override fun invoke(i: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[i])
    }
}
