/*
 * Drives the libXray runtime through its JSON invoke API and routes its sockets through VpnService
 * protection. Every command goes through invoke(), which wraps the method name and payload with
 * the API version. invoke() throws XrayRuntimeException if the call fails, if the reply is not
 * JSON, or if success is not true. registerSocketProtection installs one controller for both
 * dialing and listening, and counts each refused protect() call.
 */
package com.ellavex.vpn.vpn

import android.net.VpnService
import java.util.concurrent.atomic.AtomicInteger
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

class XrayRuntimeController(private val vpnService: VpnService) {
    private val protectFailures = AtomicInteger(0)

    fun registerSocketProtection(dnsServer: String) {
        // The protect() result is handed back to libXray; each refusal also bumps protectFailures,
        // which protectFailureCount() reports.
        val controller = DialerController { handle ->
            val protected = vpnService.protect(handle.toInt())
            if (!protected) protectFailures.incrementAndGet()
            protected
        }
        LibXray.registerDialerController(controller)
        LibXray.registerListenerController(controller)
        LibXray.setDNS(controller, dnsServer)
    }

    fun start(configJson: String) {
        invoke("runXray", JSONObject().put("xrayJson", configJson))
    }

    fun stop() {
        invoke("stopXray")
    }

    /**
     * A reply without a "running" field reads as not running.
     */
    fun isRunning(): Boolean = invoke("getXrayState").optBoolean("running", false)

    /**
     * A missing version yields an empty string rather than null.
     */
    fun version(): String = invoke("xrayVersion").optString("version").trim()

    fun protectFailureCount(): Int = protectFailures.get()

    fun resetDns() {
        LibXray.resetDNS()
    }

    private fun invoke(method: String, payload: JSONObject = JSONObject()): JSONObject {
        val request = JSONObject()
            .put("apiVersion", LIBXRAY_API_VERSION)
            .put("method", method)
            .put("payload", payload)
        // Both a native failure and an unparsable reply become XrayRuntimeException, with the
        // original error kept as the cause.
        val response = runCatching { JSONObject(LibXray.invoke(request.toString())) }
            .getOrElse { failure ->
                throw XrayRuntimeException("Xray не ответил на команду $method", failure)
            }
        if (!response.optBoolean("success", false)) {
            throw XrayRuntimeException("Xray не выполнил команду $method")
        }
        // A reply without "data" returns an empty object, so callers' opt* reads fall back to
        // their defaults.
        return response.optJSONObject("data") ?: JSONObject()
    }

    private companion object {
        const val LIBXRAY_API_VERSION = 3
    }
}
