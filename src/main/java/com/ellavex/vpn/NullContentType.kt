/*
 * Content-type selector that returns null for every item.
 */
package com.ellavex.vpn

val NullContentType: (Any?) -> Any? = { null }
