/*
 * Reloads the launchable apps on the IO dispatcher, stores the list in state, then shows a short
 * toast.
 */
package com.ellavex.vpn

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshInstalledApps(context: Context, installedApps: MutableState<List<InstalledAppOption>>) {
    val apps = withContext(Dispatchers.IO) {
        loadLaunchableApps(context)
    }
    // withContext has returned to the caller's context, so the state write and the Toast run there
    // rather than on IO.
    installedApps.value = apps
    Toast.makeText(context, "Список обновлён", Toast.LENGTH_SHORT).show()
}
