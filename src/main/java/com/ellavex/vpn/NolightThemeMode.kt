/*
 * Theme choices, each pairing a stored string with a display title.
 */
package com.ellavex.vpn

internal enum class NolightThemeMode(
    val storageValue: String,
    val title: String,
) {
    System("system", "Системная"),
    Light("light", "Светлая"),
    Dark("dark", "Тёмная");

    companion object {
        /**
         * Null or unrecognized stored values fall back to Dark.
         */
        fun from(value: String?): NolightThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: Dark
    }
}
