/*
 * Clears the launch splash flag after waiting 800 milliseconds.
 */
package com.ellavex.vpn

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hideLaunchSplashAfterDelay(showLaunchSplash: MutableState<Boolean>) {
    delay(800)
    showLaunchSplash.value = false
}
