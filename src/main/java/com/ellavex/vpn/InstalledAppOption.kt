/*
 * Pairs an app's display label with its package name as one comparable, copyable value.
 */
package com.ellavex.vpn

data class InstalledAppOption(
    val label: String,
    val packageName: String,
)
