/*
 * Restores the session in up to three steps that share the same state holders. It loads the cached
 * account, then loads the account online with the token. If the online load threw and state holds
 * no servers, it loads the cached account again. Each step runs inside runCatching, so neither
 * loader's exception reaches the caller.
 */
package com.ellavex.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.NolightLocalCache
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.vpn.NolightVpnConfigStore

internal suspend fun restoreSession(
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
    api: NolightApiClient,
) {
    // The cached load runs first, and its failure is ignored, so the online step runs in every
    // case.
    runCatching {
        loadCachedAccount(
            store = store,
            cache = cache,
            context = context,
            desiredConnected = desiredConnected,
            alertMessage = alertMessage,
            state = state,
            serverCheckIssue = serverCheckIssue,
            serverLoadGeneration = serverLoadGeneration,
            isAuthenticated = isAuthenticated,
        )
    }

    // The result is checked only for failure, and only this step receives the token.
    val restoreResult = runCatching {
        loadAccount(
            api = api,
            store = store,
            cache = cache,
            context = context,
            desiredConnected = desiredConnected,
            alertMessage = alertMessage,
            state = state,
            serverCheckIssue = serverCheckIssue,
            serverLoadGeneration = serverLoadGeneration,
            isAuthenticated = isAuthenticated,
            token = token,
        )
    }
    // Fall back to the cached account when the online load failed and no servers are known
    if (restoreResult.exceptionOrNull() != null && state.value.servers.isEmpty()) {
        // Example: if servers is non-empty when the online load throws, this retry is skipped. Any
        // failure here is also swallowed.
        runCatching {
            loadCachedAccount(
                store = store,
                cache = cache,
                context = context,
                desiredConnected = desiredConnected,
                alertMessage = alertMessage,
                state = state,
                serverCheckIssue = serverCheckIssue,
                serverLoadGeneration = serverLoadGeneration,
                isAuthenticated = isAuthenticated,
            )
        }
    }
}
