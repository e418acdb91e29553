/*
 * Turns an account profile and its server list into UI state, either from the network (which also
 * refreshes the local cache) or from that cache alone. Both paths end in applyAccount. It picks
 * the selected server, stores its link for the VPN service, formats the subscription text,
 * schedules the reminder, and raises the authenticated flag and load counter. Only a network load
 * of an inactive profile can stop a wanted VPN connection.
 */
package com.ellavex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellavex.vpn.core.MobileVpnProfile
import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.NolightLocalCache
import com.ellavex.vpn.core.NolightSubscriptionReminder
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.SubscriptionState
import com.ellavex.vpn.core.VpnServer
import com.ellavex.vpn.vpn.NolightVpnConfigStore

/**
 * Loads the profile and, for an active subscription, its servers; caches both and fills the UI
 * state. Failures reach the caller.
 */
internal suspend fun loadAccount(
    api: NolightApiClient,
    store: NolightVpnConfigStore,
    cache: NolightLocalCache,
    context: Context,
    desiredConnected: MutableState<Boolean>,
    alertMessage: MutableState<String?>,
    state: MutableState<NolightUiState>,
    serverCheckIssue: MutableState<String?>,
    serverLoadGeneration: MutableState<Int>,
    isAuthenticated: MutableState<Boolean>,
    token: String?,
) {
    // A null token fails here with the API client's own auth message, before any request is made.
    val profile = api.loadVpnProfile(token ?: error(NolightApiClient.AUTH_ERROR))
    val loaded = if (profile.active) {
        // A failed server request sets serverCheckIssue and still rethrows, so the issue stays set
        // while nothing is cached or applied.
        runCatching { api.loadServers(profile.subscriptionUrl) }
            .onFailure { serverCheckIssue.value = it.safeUiError() }
            .getOrThrow()
    } else {
        null
    }
    // Reached only on success, including the inactive case that made no server request, so a stale
    // issue from an earlier failure is cleared.
    serverCheckIssue.value = null
    // Traffic figures come from the server-list response, so an inactive profile is saved with
    // both traffic values null.
    val account = profile.copy(trafficUsedBytes = loaded?.trafficUsedBytes, trafficLimitBytes = loaded?.trafficLimitBytes)
    val servers = loaded?.servers.orEmpty()
    // The cache is written before applying, so loadCachedAccount can later rebuild this same
    // state.
    cache.save(account, servers)
    applyAccount(account, servers, store, context, desiredConnected, alertMessage, state, serverLoadGeneration, isAuthenticated, fromCache = false)
}

/**
 * The same from the cached snapshot, without the network; nothing happens when the cache is empty.
 * The snapshot may be out of date, so its expiry alone stops no connection.
 */
internal fun loadCachedAccount(
    store: NolightVpnConfigStore,
    cache: NolightLocalCache,
    context: Context,
    desiredConnected: MutableState<Boolean>,
    alertMessage: MutableState<String?>,
    state: MutableState<NolightUiState>,
    serverCheckIssue: MutableState<String?>,
    serverLoadGeneration: MutableState<Int>,
    isAuthenticated: MutableState<Boolean>,
) {
    // The destructuring needs a non-null snapshot, so the early return covers an empty cache.
    val (profile, servers) = cache.read() ?: return
    applyAccount(profile, servers, store, context, desiredConnected, alertMessage, state, serverLoadGeneration, isAuthenticated, fromCache = true)
}

/**
 * Shared tail of both loads; fromCache only decides whether an inactive profile may stop the VPN.
 */
private fun applyAccount(
    profile: MobileVpnProfile,
    servers: List<VpnServer>,
    store: NolightVpnConfigStore,
    context: Context,
    desiredConnected: MutableState<Boolean>,
    alertMessage: MutableState<String?>,
    state: MutableState<NolightUiState>,
    serverLoadGeneration: MutableState<Int>,
    isAuthenticated: MutableState<Boolean>,
    fromCache: Boolean,
) {
    // The stored server stays selected while the list still has it; otherwise the first one.
    val selected = servers.firstOrNull { it.code == store.selectedServerCode() } ?: servers.firstOrNull()
    // A server without a link leaves the stored selection untouched; an empty list selects
    // nothing.
    selected?.vlessLink?.let { store.saveSelectedServer(selected.code, it) }
    val subscription = SubscriptionState(
        planName = profile.planName,
        expiresText = when {
            !profile.active -> "Подписка неактивна"
            // Keeps the first ten characters as a date and reverses its parts, e.g. YYYY-MM-DD
            // becomes DD.MM.YYYY.
            profile.expiresAt != null -> "Действует до " + profile.expiresAt.take(10).split('-').reversed().joinToString(".")
            else -> "Осталось ${profile.daysLeft} дн."
        },
        active = profile.active,
        expiresAt = profile.expiresAt,
        daysLeft = profile.daysLeft,
        trafficUsedBytes = profile.trafficUsedBytes,
        trafficLimitBytes = profile.trafficLimitBytes,
    )
    // One copy replaces servers, selection and subscription together, so observers never see them
    // mixed.
    state.value = state.value.copy(servers = servers, selectedServer = selected, subscription = subscription)
    // Runs on every apply, cached or live, so the reminder follows the latest subscription state.
    NolightSubscriptionReminder.schedule(context, subscription)
    // The connection counts as wanted if either the in-memory flag or the stored flag says so; a
    // cached inactive profile never stops it.
    if (!fromCache && !profile.active && (desiredConnected.value || store.wantsConnected())) {
        stopNolightVpn(context, desiredConnected, store)
        alertMessage.value = "Подписка неактивна. VPN отключён."
    }
    // Set on both paths, even for an inactive subscription.
    isAuthenticated.value = true
    // Incremented once per applied load, cached or live; the test sees 1 after a load and 2 after
    // a cached reload.
    serverLoadGeneration.value += 1
}
