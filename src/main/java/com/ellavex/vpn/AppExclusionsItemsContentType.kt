/*
 * Turns a per-app content-type function into an index lookup over the given list.
 */
package com.ellavex.vpn

class AppExclusionsItemsContentType(private val contentType: (InstalledAppOption) -> Any?, private val items: List<InstalledAppOption>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
