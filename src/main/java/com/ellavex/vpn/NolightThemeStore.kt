/*
 * Persists the chosen theme mode as a string in private shared preferences and reads it back
 * through NolightThemeMode.from.
 */
package com.ellavex.vpn

import android.content.Context

internal class NolightThemeStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(): NolightThemeMode =
        NolightThemeMode.from(prefs.getString(KEY_MODE, null))

    fun save(mode: NolightThemeMode) {
        // apply() commits in memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_MODE, mode.storageValue).apply()
    }

    private companion object {
        const val PREFS_NAME = "nolight_theme"
        const val KEY_MODE = "mode"
    }
}
