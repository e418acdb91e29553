/*
 * Measures each server's TCP connect time to the host and port in its vless link, on the IO
 * dispatcher. pingServers returns copies in input order with latencyMs replaced. A server with no
 * link, an unparsable link or a failed connect gets null.
 */
package com.ellavex.vpn.core

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class NolightPingClient {
    suspend fun pingServers(servers: List<VpnServer>): List<VpnServer> = withContext(Dispatchers.IO) {
        coroutineScope {
            // All coroutines start at once, but each takes a permit first, so at most eight hold a
            // socket at a time. The finally block returns the permit even on failure or
            // cancellation.
            val semaphore = Semaphore(8)
            servers.map { server ->
                async {
                    semaphore.acquire()
                    try {
                        val latency = server.vlessLink?.let { pingVless(it) }
                        server.copy(latencyMs = latency)
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }
    }

    private fun pingVless(vlessLink: String): Int? {
        return try {
            val uri = URI(vlessLink)
            val host = uri.host ?: return null
            // A link without an explicit port reports -1, so it falls back to 443.
            val port = if (uri.port > 0) uri.port else 443
            // The clock starts before the address is built, so host name resolution counts toward
            // the measured time.
            val started = System.currentTimeMillis()
            Socket().use { socket ->
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, port), 3000)
            }
            (System.currentTimeMillis() - started).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } catch (_: Throwable) {
            null
        }
    }
}
