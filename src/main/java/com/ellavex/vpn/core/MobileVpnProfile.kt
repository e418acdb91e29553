/*
 * Immutable plan status record with a subscription URL; expiry and both traffic byte counts may be
 * null, traffic defaulting to null.
 */
package com.ellavex.vpn.core

data class MobileVpnProfile(
    val active: Boolean,
    val planName: String,
    val expiresAt: String?,
    val daysLeft: Int,
    val subscriptionUrl: String,
    val trafficUsedBytes: Long? = null,
    val trafficLimitBytes: Long? = null,
)
