/*
 * Stages of one tunnel health check, filled in by TunnelHealthChecker.check().
 */
package com.ellavex.vpn.vpn

data class TunnelHealthResult(
    val xrayRunning: Boolean,
    val dnsResolved: Boolean,
    val probeReached: Boolean,
    val tunTrafficMoved: Boolean,
)
