/*
 * Describes one selectable VPN server; latency, link and availability stay unknown until filled
 * in.
 */
package com.ellavex.vpn.core

data class VpnServer(
    val id: String,
    val code: String,
    val displayName: String,
    val country: String,
    val city: String,
    val latencyMs: Int? = null,
    val vlessLink: String? = null,
    val serverDescription: String = "",
    val availability: ServerAvailability = ServerAvailability.NotChecked,
)
