/*
 * Screen state for protection, servers and selection. The default subscription is an inactive
 * placeholder shown before sign-in.
 */
package com.ellavex.vpn.core

data class NolightUiState(
  val isProtected: Boolean = false,
  val selectedServer: VpnServer? = null,
  val servers: List<VpnServer> = emptyList(),
  val subscription: SubscriptionState = SubscriptionState(
    planName = "Подписка",
    expiresText = "Войдите, чтобы загрузить доступ",
    active = false,
  ),
)
