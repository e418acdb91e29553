/*
 * Content-type function that returns null for any item passed in.
 */
package com.ellavex.vpn

object HomeScreenItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
