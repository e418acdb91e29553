/*
 * A subscription summary. The reminder scheduler parses expiresAt, using daysLeft when that is
 * missing or unparseable.
 */
package com.ellavex.vpn.core

data class SubscriptionState(
  val planName: String,
  val expiresText: String,
  val active: Boolean,
  val expiresAt: String? = null,
  val daysLeft: Int = 0,
  val trafficUsedBytes: Long? = null,
  val trafficLimitBytes: Long? = null,
)
