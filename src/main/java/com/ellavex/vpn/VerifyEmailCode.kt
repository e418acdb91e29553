/*
 * Verifies the emailed code for the trimmed email and saves the returned session. It then shows
 * the session's email and display name and loads the account with the new access token. Any
 * exception from verifying, saving or loading becomes a UI-safe error message. The loading flag is
 * cleared on both success and failure.
 */
package com.ellavex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.NolightLocalCache
import com.ellavex.vpn.core.NolightTokenStore
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.vpn.NolightVpnConfigStore

suspend fun verifyEmailCode(
    isAuthLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: NolightApiClient,
    code: String,
    tokenStore: NolightTokenStore,
    authEmail: MutableState<String>,
    authDisplayName: MutableState<String?>,
    vpnConfigStore: NolightVpnConfigStore,
    localCache: NolightLocalCache,
    context: Context,
    desiredConnected: MutableState<Boolean>,
    alertMessage: MutableState<String?>,
    uiState: MutableState<NolightUiState>,
    serverCheckIssue: MutableState<String?>,
    serverLoadGeneration: MutableState<Int>,
    isAuthenticated: MutableState<Boolean>
) {
    isAuthLoading.value = true
    errorMessage.value = null
    runCatching {
        val session = api.verifyEmail(authEmail.value.trim(), code.trim())
        // Saved before loadAccount runs, so the session stays stored even if loading the account
        // then throws.
        tokenStore.saveSession(session.accessToken, session.email, session.displayName)
        // Takes the email from the session rather than keeping the typed value.
        authEmail.value = session.email
        authDisplayName.value = session.displayName
        // Receives the fresh token directly rather than reading it back from the token store.
        loadAccount(
            api = api,
            store = vpnConfigStore,
            cache = localCache,
            context = context,
            desiredConnected = desiredConnected,
            alertMessage = alertMessage,
            state = uiState,
            serverCheckIssue = serverCheckIssue,
            serverLoadGeneration = serverLoadGeneration,
            isAuthenticated = isAuthenticated,
            token = session.accessToken
        )
    }.onFailure {
        errorMessage.value = it.safeUiError()
    }
    isAuthLoading.value = false
}
