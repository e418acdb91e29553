/*
 * Runs the device VPN as a foreground service: it builds an Xray JSON config from the stored vless
 * link, opens a full-route tunnel, hands its descriptor to Xray, and reports state in a
 * package-scoped status broadcast. Start, recovery, disconnect and the watchdog's switch to
 * reconnecting all change the shared fields (state, tunnel, jobs) while holding lifecycleMutex, on
 * the main-thread scope. After a successful start, a network callback and a periodic health
 * watchdog keep watching the link. A failed start ends the service; a failed Xray stop leaves the
 * state Idle and tells the user to reconnect.
 */
package com.ellavex.vpn.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.Os
import com.ellavex.vpn.BuildConfig
import com.ellavex.vpn.NolightNotifications
import com.ellavex.vpn.NotificationApiCompat
import com.ellavex.vpn.R
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground VPN service: opens the tunnel, runs Xray over it for the stored server and reports its
 * state with the "com.ellavex.vpn.action.STATUS" broadcast.
 */
class NOLIGHTVpnService : VpnService() {
    /**
     * Only Connected is reported as running; Connecting and Reconnecting both broadcast
     * running=false.
     */
    enum class ServiceState { Idle, Connecting, Connected, Reconnecting }

    // Main-thread scope: state changes stay on one thread; blocking checks move to Dispatchers.IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serialises start, recovery, disconnect and the watchdog's state switch; methods named
     * …Locked are called with it held.
     */
    internal val lifecycleMutex = Mutex()
    /**
     * Set by the watchdog; an active job stops the watchdog from scheduling a second reconnect.
     */
    internal var reconnectJob: Job? = null
    internal var watchdogJob: Job? = null
    private var networkUpdateJob: Job? = null
    internal var currentNetwork: Network? = null
    /**
     * Raised by disconnect and cleared at each start attempt.
     */
    internal var stopRequested = false
    internal var state = ServiceState.Idle
    /**
     * A non-null tunnel is what makes a later start or disconnect stop Xray first.
     */
    private var tunnel: ParcelFileDescriptor? = null
    /**
     * Carried as the "error" extra of every status broadcast until a successful start or stop
     * clears it.
     */
    private var lastError: String? = null
    /**
     * Keeps registration and unregistration paired, so the callback is never registered twice.
     */
    private var callbackRegistered = false

    /**
     * Lazy because the service context is only usable once the service is created.
     */
    private val store by lazy { NolightVpnConfigStore(this) }
    private val xray by lazy { XrayRuntimeController(this) }
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }

    // A change of the underlying network is handled by runNetworkUpdate, one pending at a time.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Gaining and losing a network take the same path; scheduleNetworkUpdate drops events
        // while an update is still running.
        override fun onAvailable(network: Network) = scheduleNetworkUpdate()
        override fun onLost(network: Network) = scheduleNetworkUpdate()
    }

    override fun onCreate() {
        super.onCreate()
        // The foreground notification needs this channel; creating it again is harmless, so it
        // runs on every onCreate.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationApiCompat.newNotificationChannel(CHANNEL_ID, "VPN-подключение", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT, ACTION_RECONNECT -> {
                // startNolightVpn starts the service with startForegroundService, which requires
                // startForeground to be called promptly, so it runs before the asynchronous start.
                startForeground(NOTIFICATION_ID, buildNotification("Подключение…"))
                // Both actions force a fresh tunnel; restart=false is left for recovery.
                scope.launch { lifecycleMutex.withLock { startOrRecoverLocked(restart = true) } }
            }
            // Passing startId lets stopSelf ignore the stop if a newer start command has arrived
            // meanwhile.
            ACTION_DISCONNECT -> scope.launch { disconnect(startId) }
            ACTION_REQUEST_STATUS -> scope.launch {
                lifecycleMutex.withLock {
                    sendStatus(snapshot = true)
                    // Started only to answer: nothing runs and no connection is under way.
                    if (state == ServiceState.Idle) stopSelf(startId)
                }
            }
        }
        // After being killed, the service isn't recreated by the system; a connection comes back
        // only through a new start.
        return START_NOT_STICKY
    }

    // The user or another VPN app took the VPN away: it is no longer wanted, also at the next boot.
    override fun onRevoke() {
        store.saveDesiredConnected(false)
        // The default id -1 makes stopSelf stop the service regardless of later starts.
        scope.launch { disconnect() }
    }

    override fun onDestroy() {
        // The callback is removed before the scope is cancelled, so no network event can schedule
        // work after teardown.
        unregisterNetworkCallback()
        // Cancels every job launched in the scope: watchdog, reconnect and network update.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The common start path. A restart (connect by request) always brings up a fresh tunnel; a
     * recovery leaves a connected tunnel as it is. Whatever runs is taken down first.
     */
    internal suspend fun startOrRecoverLocked(restart: Boolean) {
        // Recovery of a connected tunnel is a no-op; a restart always goes on, even when
        // connected.
        if (!restart && state == ServiceState.Connected) return
        stopRequested = false
        // The old watchdog must not fire during the restart; a new one starts only after success.
        watchdogJob?.cancel()
        watchdogJob = null
        state = if (restart) ServiceState.Connecting else ServiceState.Reconnecting
        updateNotification(if (restart) "Подключение…" else "Переподключение…")
        if (tunnel != null) {
            // If Xray won't stop, the start is abandoned with the tunnel still open, rather than
            // opening a second one.
            if (!stopNativeLocked()) return markNativeStopFailureLocked()
            closeTunnelNow()
        }
        val link = store.selectedVlessLink()
        if (link.isNullOrBlank()) return failStartLocked("Сервер не выбран. Выберите сервер и подключитесь снова.")
        val config = buildXrayConfig(link) ?: return failStartLocked("Некорректная ссылка на сервер.")
        // Prefers the active network; if that is missing or is itself a VPN, any non-VPN network
        // with internet; null if neither exists.
        currentNetwork = choosePreferredNetwork() ?: findPreferredUnderlyingNetwork()
        // establish returns null when VPN permission is missing or revoked, and that is handled
        // the same way as an exception.
        val descriptor = runCatching { establishTunnel() }.getOrNull()
            ?: return failStartLocked("Не удалось создать VPN-туннель. Проверьте разрешение на VPN.")
        tunnel = descriptor
        // Any exception from setenv through saving the version tears Xray and the tunnel down
        // again and ends as a failed start.
        try {
            // Xray's tun inbound reads the tunnel descriptor from this variable.
            Os.setenv(TUN_FD_ENV, descriptor.fd.toString(), true)
            // Uses the same DNS server the tunnel announces, on port 53.
            xray.registerSocketProtection("$DNS_SERVER:53")
            xray.start(config)
            store.saveXrayVersion(xray.version())
        } catch (failure: Exception) {
            stopNativeLocked()
            closeTunnelNow()
            return failStartLocked("Не удалось запустить VPN. Попробуйте ещё раз.")
        }
        // Running is saved and the state set before sendStatus, so this broadcast reports
        // running=true with no error.
        store.saveRunning(true)
        state = ServiceState.Connected
        lastError = null
        updateNotification("VPN подключён")
        // Network watching starts only once connected, so network changes during the start are not
        // handled.
        registerNetworkCallback()
        startWatchdog()
        sendStatus()
    }

    /** The active network, unless it is a VPN; null without one. */
    internal fun choosePreferredNetwork(): Network? {
        // Example: with Wi-Fi active this returns Wi-Fi; if another VPN is the active network it
        // returns null and the caller falls back.
        val active = connectivity.activeNetwork ?: return null
        val capabilities = connectivity.getNetworkCapabilities(active) ?: return null
        return active.takeUnless { capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
    }

    /** Any network with internet access that is not a VPN; null without one. */
    @Suppress("DEPRECATION")
    internal fun findPreferredUnderlyingNetwork(): Network? = connectivity.allNetworks.firstOrNull { network ->
        connectivity.getNetworkCapabilities(network)?.let {
            // The first match in allNetworks order wins; no network type is preferred.
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } == true
    }

    internal fun updateNotification(text: String) {
        // Reusing the foreground notification id replaces its text in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(text))
    }

    /** Broadcasts the state; snapshot marks the answer to a status request. */
    internal fun sendStatus(snapshot: Boolean = false) {
        // setPackage restricts delivery to this app's own receivers.
        val intent = Intent(ACTION_STATUS).setPackage(packageName)
            .putExtra("running", state == ServiceState.Connected)
            .putExtra("desired_connected", store.wantsConnected())
            .putExtra("status_snapshot", snapshot)
        // Without an error the extra is absent rather than empty.
        lastError?.let { intent.putExtra("error", it) }
        sendBroadcast(intent)
    }

    /** False when Xray did not stop. */
    internal fun stopNativeLocked(): Boolean = runCatching { xray.stop() }.isSuccess

    // The tunnel stays as it is; the user is told to reconnect.
    internal fun markNativeStopFailureLocked() {
        // Idle even though the tunnel may still be open, so a later connect takes the fresh-tunnel
        // path.
        state = ServiceState.Idle
        val message = "Не удалось остановить VPN. Отключите и включите его снова."
        lastError = message
        updateNotification(message)
        sendStatus()
    }

    internal fun closeTunnelNow() {
        // Close errors are ignored, and the field is cleared regardless, so the next start won't
        // try to stop Xray again for this tunnel.
        runCatching { tunnel?.close() }
        tunnel = null
    }

    private suspend fun disconnect(startId: Int = -1) {
        // Flags and job cancellations happen before waiting for the mutex, so a queued watchdog or
        // reconnect is cancelled instead of running after the stop.
        stopRequested = true
        watchdogJob?.cancel()
        reconnectJob?.cancel()
        networkUpdateJob?.cancel()
        lifecycleMutex.withLock {
            watchdogJob = null
            reconnectJob = null
            unregisterNetworkCallback()
            // Without a tunnel Xray is treated as stopped and isn't called.
            val stopped = tunnel == null || stopNativeLocked()
            closeTunnelNow()
            currentNetwork = null
            // Running is cleared even when Xray failed to stop.
            store.saveRunning(false)
            if (stopped) {
                state = ServiceState.Idle
                lastError = null
                sendStatus()
            } else {
                markNativeStopFailureLocked()
            }
            // Both outcomes drop the foreground notification and stop the service.
            NotificationApiCompat.stopForegroundCompat(this, STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
    }

    // A failed start ends the service; desired_connected stays as stored. The message goes in the
    // status notification, since the service's own leaves with the foreground.
    private fun failStartLocked(message: String) {
        // Covers a restart that fails after an earlier connection had registered the callback.
        unregisterNetworkCallback()
        state = ServiceState.Idle
        lastError = message
        store.saveRunning(false)
        // Posted through NolightNotifications so the message outlives the foreground notification
        // removed below.
        NolightNotifications.postVpnStatus(this, connected = false, detail = message)
        sendStatus()
        NotificationApiCompat.stopForegroundCompat(this, STOP_FOREGROUND_REMOVE)
        // Stops without a start id, so the service stops even if a newer command came in.
        stopSelf()
    }

    private fun establishTunnel(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(TUN_MTU)
            .addAddress(TUN_ADDRESS_V4, 30)
            .addAddress(TUN_ADDRESS_V6, 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(DNS_SERVER)
        // The app's own traffic stays out of the tunnel; an excluded app no longer installed is skipped.
        (store.excludedApps() + packageName).forEach { runCatching { builder.addDisallowedApplication(it) } }
        // A null array lets the system use its default network as the underlying one.
        builder.setUnderlyingNetworks(currentNetwork?.let { arrayOf(it) })
        return builder.establish()
    }

    private fun registerNetworkCallback() {
        // A second successful start doesn't register the callback again.
        if (callbackRegistered) return
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // If registration throws, the flag stays false and unregisterNetworkCallback skips it.
        callbackRegistered = runCatching {
            // Callbacks arrive on the main looper, the same thread as the scope.
            connectivity.registerNetworkCallback(request, networkCallback, Handler(Looper.getMainLooper()))
        }.isSuccess
    }

    private fun unregisterNetworkCallback() {
        if (!callbackRegistered) return
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        // Cleared even if unregistering threw, so the next start can register again.
        callbackRegistered = false
    }

    private fun scheduleNetworkUpdate() {
        // Only one update job at a time; an event arriving after it ends starts a new one.
        if (networkUpdateJob?.isActive == true) return
        networkUpdateJob = scope.launch { runNetworkUpdate() }
    }

    // Checks the tunnel now and then; the first check comes after a full interval.
    private fun startWatchdog() {
        // Health is probed through the build-configured check URL and its fallback.
        val checker = TunnelHealthChecker(listOf(BuildConfig.VPN_HEALTH_CHECK_URL, BuildConfig.VPN_HEALTH_CHECK_FALLBACK_URL))
        watchdogJob = scope.launch {
            while (true) {
                delay(WATCHDOG_INTERVAL_MS)
                // The probe is blocking, so it runs on IO; state changes come back to the main
                // thread.
                val healthy = withContext(Dispatchers.IO) {
                    // Healthy needs both the probe to reach a URL and Xray to report running; an
                    // exception from isRunning counts as not running.
                    checker.check().probeReached && runCatching { xray.isRunning() }.getOrDefault(false)
                }
                // A reconnect already in progress is left to finish; the loop checks again an
                // interval later.
                if (healthy || reconnectJob?.isActive == true) continue
                lifecycleMutex.withLock {
                    // Reconnecting makes the broadcast report running=false while the recovery is
                    // pending.
                    state = ServiceState.Reconnecting
                    updateNotification("Нет связи с сервером, переподключение…")
                    sendStatus()
                    // The reconnect is its own job, so the watchdog loop goes on and can see it as
                    // active.
                    reconnectJob = scope.launch { reconnectAfterDelay(RECONNECT_DELAY_MS) }
                }
            }
        }
    }

    private fun buildNotification(text: String): Notification =
        NotificationApiCompat.newNotificationBuilder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nolight_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()

    /** Xray's JSON for a vless://uuid@host:port?query link (with the tun and metrics inbounds), or null. */
    private fun buildXrayConfig(link: String): String? {
        // A malformed link becomes null rather than an exception, which the caller reports as an
        // invalid link.
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        val id = uri.userInfo
        // Brackets around an IPv6 literal are removed so Xray gets the bare address.
        val host = uri.host?.removeSurrounding("[", "]")
        // A link without a port has uri.port -1 and is rejected by the range check.
        if (uri.scheme != "vless" || id == null || !UUID_PATTERN.matches(id) || host.isNullOrBlank() || uri.port !in 1..65_535) {
            return null
        }
        // Parts without '=' are dropped and only values are URL-decoded; a repeated key keeps its
        // last value. Example: "type=grpc&flow&sid=" gives type=grpc and sid="".
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // Defaults: no security and TCP transport.
        val security = query["security"] ?: "none"
        val stream = JSONObject().put("network", query["type"] ?: "tcp").put("security", security)
        // The SNI falls back to the server host.
        val serverName = query["sni"] ?: host
        // With org.json, putting a null value leaves the key out, so a missing pbk, fp (for TLS)
        // or flow produces no key; security values other than reality and tls get no settings
        // object.
        when (security) {
            "reality" -> stream.put(
                "realitySettings",
                JSONObject().put("serverName", serverName).put("publicKey", query["pbk"])
                    .put("shortId", query["sid"].orEmpty()).put("fingerprint", query["fp"] ?: "chrome"),
            )
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", serverName).put("fingerprint", query["fp"]))
        }
        // VLESS itself is always sent with encryption "none"; any protection comes from the stream
        // security.
        val user = JSONObject().put("id", id).put("encryption", "none").put("flow", query["flow"])
        val proxy = JSONObject().put("tag", "proxy").put("protocol", "vless").put("streamSettings", stream)
            .put("settings", JSONObject().put("vnext", JSONArray().put(
                JSONObject().put("address", host).put("port", uri.port).put("users", JSONArray().put(user)),
            )))
        // The tun inbound uses the same MTU as the Android tunnel.
        val tunInbound = JSONObject().put("tag", "tun-in").put("protocol", "tun")
            .put("settings", JSONObject().put("name", "xray0").put("MTU", TUN_MTU))
        // Opens a local port at the health checker's metrics host and port.
        val metricsInbound = JSONObject().put("tag", METRICS_INBOUND).put("protocol", "dokodemo-door")
            .put("listen", TunnelHealthChecker.METRICS_HOST).put("port", TunnelHealthChecker.METRICS_PORT)
            .put("settings", JSONObject().put("address", TunnelHealthChecker.METRICS_HOST))
        // Sends that inbound's traffic to the metrics tag instead of through the proxy.
        val metricsRule = JSONObject().put("type", "field")
            .put("inboundTag", JSONArray().put(METRICS_INBOUND)).put("outboundTag", METRICS_TAG)
        // Metrics is the only routing rule; Xray sends all other traffic to its first outbound,
        // the proxy.
        return JSONObject()
            .put("metrics", JSONObject().put("tag", METRICS_TAG))
            .put("inbounds", JSONArray().put(tunInbound).put(metricsInbound))
            .put("outbounds", JSONArray().put(proxy))
            .put("routing", JSONObject().put("rules", JSONArray().put(metricsRule)))
            .toString()
    }

    companion object {
        const val ACTION_CONNECT = "com.ellavex.vpn.action.CONNECT"
        const val ACTION_RECONNECT = "com.ellavex.vpn.action.RECONNECT"
        const val ACTION_DISCONNECT = "com.ellavex.vpn.action.DISCONNECT"
        const val ACTION_REQUEST_STATUS = "com.ellavex.vpn.action.REQUEST_STATUS"
        const val ACTION_STATUS = "com.ellavex.vpn.action.STATUS"

        private const val CHANNEL_ID = "nolight_vpn_service"
        /**
         * Shared by startForeground and updateNotification, so each update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 40_002
        /**
         * Used for both the Android tunnel and Xray's tun inbound, so the two agree.
         */
        private const val TUN_MTU = 1500
        /**
         * Given a /30 prefix in establishTunnel.
         */
        private const val TUN_ADDRESS_V4 = "172.19.0.1"
        /**
         * Given a /126 prefix in establishTunnel.
         */
        private const val TUN_ADDRESS_V6 = "fdfe:dcba:9876::1"
        private const val DNS_SERVER = "1.1.1.1"
        /**
         * Set by startOrRecoverLocked just before xray.start.
         */
        private const val TUN_FD_ENV = "XRAY_TUN_FD"
        /**
         * Ties the metrics inbound to its routing rule.
         */
        private const val METRICS_INBOUND = "metrics-in"
        /**
         * Shared by the metrics section and the routing rule's outbound tag.
         */
        private const val METRICS_TAG = "metrics"
        /**
         * Also the wait before the watchdog's first check.
         */
        private const val WATCHDOG_INTERVAL_MS = 30_000L
        /**
         * Passed to reconnectAfterDelay when the watchdog finds the tunnel unhealthy.
         */
        private const val RECONNECT_DELAY_MS = 3_000L
        /**
         * Checks the 8-4-4-4-12 hex shape with matches(), so the whole user part must fit; no UUID
         * version is checked.
         */
        private val UUID_PATTERN = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
    }
}
