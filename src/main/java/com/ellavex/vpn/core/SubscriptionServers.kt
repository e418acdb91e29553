/*
 * A subscription's server list plus traffic used and limit in bytes, either possibly null.
 */
package com.ellavex.vpn.core

data class SubscriptionServers(
  val servers: List<VpnServer>,
  val trafficUsedBytes: Long?,
  val trafficLimitBytes: Long?,
)
