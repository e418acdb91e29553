/*
 * Keeps the signed-in session's access token, email and display name in a private preferences
 * file. saveSession writes all three in one asynchronous apply. clear wipes the whole file. A
 * missing token reads as null, while missing email or name read as empty.
 */
package com.ellavex.vpn.core

import android.content.Context
import android.content.SharedPreferences

class NolightTokenStore(context: Context) {
  private val prefs: SharedPreferences =
    context.getSharedPreferences("nolight_auth", Context.MODE_PRIVATE)

  fun readToken(): String? = prefs.getString("access_token", null)
  fun readEmail(): String = prefs.getString("email", "").orEmpty()
  fun readDisplayName(): String = prefs.getString("display_name", "").orEmpty()

  fun saveSession(token: String, email: String, displayName: String) {
    prefs.edit()
      .putString("access_token", token)
      .putString("email", email)
      .putString("display_name", displayName)
      .apply()
  }

  fun clear() {
    prefs.edit().clear().apply()
  }
}
