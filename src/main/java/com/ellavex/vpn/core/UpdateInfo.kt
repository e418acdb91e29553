/*
 * Result of an update check: version, APK location, optional checksum and notes.
 */
package com.ellavex.vpn.core

data class UpdateInfo(
    val available: Boolean,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val notes: String?,
)
