/*
 * Maps a list index to the key of the server at that position.
 */
package com.ellavex.vpn

import com.ellavex.vpn.core.VpnServer

class HomeScreenItemsKey(private val key: (VpnServer) -> Any, private val items: List<VpnServer>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
