/*
 * Reachability status of a server, from not yet checked to check results.
 */
package com.ellavex.vpn.core

enum class ServerAvailability {
  NotChecked,
  Checking,
  Available,
  Unstable,
  NoTcpResponse,
}
