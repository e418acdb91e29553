package com.ellavex.vpn

import androidx.compose.runtime.MutableState
import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One check at a time: the manifest, then its fallback. Only a newer available build is offered; a
 * failure leaves availableUpdate as it was and is not shown.
 */
internal fun checkForUpdates(
    scope: CoroutineScope,
    updateCheckJob: MutableState<Job?>,
    availableUpdate: MutableState<UpdateInfo?>,
    api: NolightApiClient?,
) {
    if (api == null || updateCheckJob.value?.isActive == true) return
    updateCheckJob.value = scope.launch {
        runCatching {
            runCatching { api.loadUpdateInfo(BuildConfig.UPDATE_MANIFEST_URL) }
                .getOrElse { api.loadUpdateInfo(BuildConfig.UPDATE_FALLBACK_URL) }
        }.onSuccess { update ->
            if (update.available && update.versionCode > BuildConfig.VERSION_CODE) availableUpdate.value = update
        }
        updateCheckJob.value = null
    }
}
