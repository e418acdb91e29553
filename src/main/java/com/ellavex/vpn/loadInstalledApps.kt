/*
 * A suspending wrapper that returns exactly what loadLaunchableApps yields for the context.
 */
package com.ellavex.vpn

import android.content.Context

internal suspend fun loadInstalledApps(context: Context): List<InstalledAppOption> =
    loadLaunchableApps(context)
