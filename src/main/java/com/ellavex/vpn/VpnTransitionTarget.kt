/*
 * Three states: no transition, connecting, or disconnecting.
 */
package com.ellavex.vpn

enum class VpnTransitionTarget {
    None,
    Connect,
    Disconnect,
}
