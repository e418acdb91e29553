/*
 * Checks whether traffic gets out through the tunnel by probing a fixed list of allowed HTTPS
 * URLs. The constructor validates every URL up front. check() then tries each endpoint in order:
 * it resolves the host first and fetches the URL only if that succeeds, stopping at the first
 * fetch that works. The DNS and fetch steps are injectable lambdas, which default to an
 * InetAddress lookup and an HttpURLConnection GET. An exception from either step counts as a
 * failure and is not rethrown.
 */
package com.ellavex.vpn.vpn

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.util.Locale

class TunnelHealthChecker(
    probeUrls: List<String>,
    private val resolveHost: (String) -> Boolean = { host ->
        InetAddress.getAllByName(host).isNotEmpty()
    },
    private val reachUrl: (String) -> Boolean = { url -> executeProbe(url) },
) {
    private val endpoints = probeUrls.map { raw ->
        val uri = URI(raw)
        // A URL must be https, on an allowlisted host (compared case-insensitively), carry no user
        // info or fragment, and use the default port or 443. Any other URL makes the constructor
        // throw IllegalArgumentException, and a malformed one already throws inside URI(raw).
        require(
            uri.scheme == "https"
                && uri.host?.lowercase(Locale.ROOT) in OFFICIAL_PROBE_HOSTS
                && uri.userInfo == null
                && uri.port in listOf(-1, 443)
                && uri.fragment == null
        ) { "Некорректный адрес проверки VPN" }
        raw
    }

    init {
        // An empty probe list is rejected, so check() always has at least one endpoint to try.
        require(endpoints.isNotEmpty()) { "Нет адресов проверки VPN" }
    }

    fun check(): TunnelHealthResult {
        var dnsResolved = false
        for (endpoint in endpoints) {
            val uri = URI(endpoint)
            // host is non-null here because construction required it to be in the allowlist.
            if (runCatching { resolveHost(uri.host!!) }.getOrDefault(false)) {
                dnsResolved = true
                if (runCatching { reachUrl(endpoint) }.getOrDefault(false)) {
                    return TunnelHealthResult(true, true, true, true)
                }
            }
        }
        // dnsResolved reports whether any host resolved; for example, host A resolves but its
        // fetch fails and host B does not resolve gives (true, true, false, false).
        return TunnelHealthResult(true, dnsResolved, false, false)
    }

    companion object {
        const val METRICS_HOST = "127.0.0.1"
        const val METRICS_PORT = 49_227

        private const val PROBE_TIMEOUT_MS = 4_000
        private val OFFICIAL_PROBE_HOSTS = setOf("sub.provider.example", "vendor-site.example")

        private fun executeProbe(probeUrl: String): Boolean {
            // Timestamp parameter keeps intermediaries from serving a cached answer
            val separator = if ('?' in probeUrl) '&' else '?'
            val uncachedUrl = "$probeUrl${separator}nolight_vpn_probe=${System.currentTimeMillis()}"
            val connection = URL(uncachedUrl).openConnection() as HttpURLConnection
            return try {
                connection.requestMethod = "GET"
                // Redirects are not followed, so a 3xx reply itself falls in the 200..399 success
                // range.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = PROBE_TIMEOUT_MS
                connection.readTimeout = PROBE_TIMEOUT_MS
                connection.setRequestProperty("Accept", "text/plain,*/*;q=0.1")
                connection.setRequestProperty("Cache-Control", "no-store")
                // Only the first byte is requested, which keeps the probe's download minimal.
                connection.setRequestProperty("Range", "bytes=0-0")
                connection.setRequestProperty("User-Agent", "ExampleVpn-Android-Health")
                connection.responseCode in 200..399
            } finally {
                // This runs even when responseCode throws; that exception then reaches check(),
                // which counts it as a failed probe.
                connection.disconnect()
            }
        }
    }
}
