/*
 * Maps a list index to its element's content type via the selector.
 */
package com.ellavex.vpn

inline fun ItemContentTypeLookup(
    crossinline contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index ->
    contentType(items[index])
}
