/*
 * Asks the API to send a login challenge to the trimmed email address, with a loading flag raised
 * for the call. It then records either that the challenge went out or a UI-safe error.
 */
package com.ellavex.vpn

import androidx.compose.runtime.MutableState
import com.ellavex.vpn.core.NolightApiClient

suspend fun sendEmailChallenge(
    isAuthLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: NolightApiClient,
    authEmail: MutableState<String>,
    challengeSent: MutableState<Boolean>
) {
    isAuthLoading.value = true
    // Clears any earlier error so that only this attempt's failure is shown.
    errorMessage.value = null
    runCatching {
        api.startEmail(authEmail.value.trim())
    }.onSuccess {
        challengeSent.value = true
    }.onFailure {
        errorMessage.value = it.safeUiError()
    }
    isAuthLoading.value = false
}
