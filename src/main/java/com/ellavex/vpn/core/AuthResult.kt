/*
 * Immutable value pairing an access token with an email and display name.
 */
package com.ellavex.vpn.core

data class AuthResult(
    val accessToken: String,
    val email: String,
    val displayName: String,
)
