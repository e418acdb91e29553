package com.ellavex.vpn

import com.ellavex.vpn.core.NolightApiClient

/**
 * The API client's own messages are Russian IllegalStateExceptions and are shown as they are; any
 * other failure (a parse error, a missing field, no message) shows the generic request error.
 */
fun Throwable.safeUiError(): String =
    (this as? IllegalStateException)?.message
        ?.takeIf { message -> message.any { it in 'А'..'я' || it == 'ё' || it == 'Ё' } }
        ?: NolightApiClient.REQUEST_ERROR
