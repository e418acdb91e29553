/*
 * Keeps the VPN's runtime state in one private SharedPreferences file: the chosen server code and
 * VLESS link, a running flag, a desired-connected flag, the Xray version and the set of excluded
 * app packages. Every setter opens its own editor, so each write is independent. Getters fall back
 * to null, false or an empty set when a key is missing. clear() removes every key except the
 * excluded-app set, so the exclusion list outlives a reset.
 */
package com.ellavex.vpn.vpn

import android.content.Context
import android.content.SharedPreferences

class NolightVpnConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("nolight_vpn_runtime", Context.MODE_PRIVATE)

    fun saveSelectedServer(code: String, vlessLink: String) {
        prefs.edit().putString(KEY_SERVER_CODE, code).putString(KEY_VLESS_LINK, vlessLink).apply()
    }

    fun selectedServerCode(): String? = prefs.getString(KEY_SERVER_CODE, null)

    fun selectedVlessLink(): String? = prefs.getString(KEY_VLESS_LINK, null)

    fun saveRunning(isRunning: Boolean) {
        prefs.edit().putBoolean(KEY_VPN_RUNNING, isRunning).apply()
    }

    fun isRunning(): Boolean = prefs.getBoolean(KEY_VPN_RUNNING, false)

    fun saveXrayVersion(version: String) {
        prefs.edit()
            .putString(KEY_XRAY_VERSION, version)
            .apply()
    }

    fun xrayVersion(): String? = prefs.getString(KEY_XRAY_VERSION, null)

    fun saveDesiredConnected(desired: Boolean) {
        val editor = prefs.edit().putBoolean(KEY_DESIRED_CONNECTED, desired)
        // true is written asynchronously with apply(); false goes through commit(), which writes
        // to disk before the method returns.
        if (desired) editor.apply() else editor.commit()
    }

    fun wantsConnected(): Boolean = prefs.getBoolean(KEY_DESIRED_CONNECTED, false)

    fun saveExcludedApps(packages: Set<String>) {
        prefs.edit().putStringSet(KEY_EXCLUDED_APPS, packages).apply()
    }

    /**
     * getStringSet is nullable in Kotlin, so the elvis keeps the return type non-null.
     */
    fun excludedApps(): Set<String> = prefs.getStringSet(KEY_EXCLUDED_APPS, emptySet()) ?: emptySet()

    /**
     * KEY_EXCLUDED_APPS is deliberately absent from this chain.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_SERVER_CODE)
            .remove(KEY_VLESS_LINK)
            .remove(KEY_VPN_RUNNING)
            .remove(KEY_DESIRED_CONNECTED)
            .remove(KEY_XRAY_VERSION)
            .apply()
    }

    private companion object {
        const val KEY_SERVER_CODE = "server_code"
        const val KEY_VLESS_LINK = "vless_link"
        const val KEY_VPN_RUNNING = "vpn_running"
        const val KEY_DESIRED_CONNECTED = "vpn_desired_connected"
        const val KEY_EXCLUDED_APPS = "excluded_apps"
        const val KEY_XRAY_VERSION = "xray_version"
    }
}
