/*
 * Maps a list index to the key of the app at that position.
 */
package com.ellavex.vpn

class AppExclusionsItemsKey(private val key: (InstalledAppOption) -> Any, private val items: List<InstalledAppOption>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
