/*
 * Runs update checks at a fixed interval and passes the shared job and update state to
 * checkForUpdates on every round.
 */
package com.ellavex.vpn

import androidx.compose.runtime.MutableState

import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.UpdateInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun checkForUpdatesPeriodically(
    scope: CoroutineScope,
    updateCheckJob: MutableState<Job?>,
    availableUpdate: MutableState<UpdateInfo?>,
    api: NolightApiClient?,
) {
    while (true) {
        // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes; the wait comes first, so the first
        // check happens one interval after the start.
        delay(30 * 60 * 1000L)
        checkForUpdates(scope, updateCheckJob, availableUpdate, api)
    }
}
