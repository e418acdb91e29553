/*
 * Returns the launchable apps by passing the context straight to loadLaunchableApps.
 */
package com.ellavex.vpn

import android.content.Context

fun fetchLaunchableApps(context: Context): List<InstalledAppOption> {
    return loadLaunchableApps(context)
}
