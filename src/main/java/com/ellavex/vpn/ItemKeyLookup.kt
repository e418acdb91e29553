/*
 * Maps a list index to its element's key via the selector.
 */
package com.ellavex.vpn

inline fun ItemKeyLookup(
    crossinline key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index ->
    key(items[index])
}
