/*
 * IllegalStateException thrown by XrayRuntimeController when a libXray command fails or reports
 * failure.
 */
package com.ellavex.vpn.vpn

class XrayRuntimeException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
