package com.ellavex.vpn

import android.content.Context
import android.content.Intent

/**
 * Apps with a launcher activity, one entry a package, this app left out, sorted by label.
 */
fun loadLaunchableApps(context: Context): List<InstalledAppOption> {
    val packageManager = context.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return packageManager.queryIntentActivities(launcherIntent, 0)
        .filter { it.activityInfo.packageName != context.packageName }
        .map { InstalledAppOption(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}
