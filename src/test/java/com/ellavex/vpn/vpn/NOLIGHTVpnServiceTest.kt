package com.ellavex.vpn.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper

internal const val TEST_LINK = "vless://6f1c2a3e-1b2c-4d5e-8f90-a1b2c3d4e501@localhost:20441" +
    "?type=tcp&security=reality&sni=example.org&pbk=abc&fp=chrome&flow=xtls-rprx-vision&sid=ab12#DE"

/** The host's part of VpnService.Builder, which Robolectric lacks: the tunnel is one end of a pipe. */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class])
class NOLIGHTVpnServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = NolightVpnConfigStore(app)

    @After
    fun stopXray() {
        XrayRuntimeController(Robolectric.buildService(NOLIGHTVpnService::class.java).get()).stop()
    }

    private fun start(action: String): NOLIGHTVpnService {
        val intent = Intent(app, NOLIGHTVpnService::class.java).setAction(action)
        return Robolectric.buildService(NOLIGHTVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The service works in coroutines: waits for its next status broadcast. */
    private fun awaitStatus(): Intent {
        repeat(60) {
            ShadowLooper.idleMainLooper()
            shadowOf(app).broadcastIntents.lastOrNull { it.action == "com.ellavex.vpn.action.STATUS" }?.let {
                shadowOf(app).clearBroadcastIntents()
                return it
            }
            Thread.sleep(50)
        }
        throw AssertionError("no status broadcast")
    }

    /** Connects to TEST_LINK and waits until the service reports it running. */
    private fun connect(): NOLIGHTVpnService {
        store.saveSelectedServer("DE1", TEST_LINK)
        store.saveDesiredConnected(true)
        val service = start("com.ellavex.vpn.action.CONNECT")
        assertTrue(awaitStatus().getBooleanExtra("running", false))
        return service
    }

    @Test
    fun connectsWithTheStoredLinkAndDisconnects() {
        store.saveSelectedServer("DE1", TEST_LINK)
        store.saveDesiredConnected(true)
        val service = start("com.ellavex.vpn.action.CONNECT")
        val connected = awaitStatus()
        assertTrue(connected.getStringExtra("error"), connected.getBooleanExtra("running", false))
        assertTrue(connected.getBooleanExtra("desired_connected", false))
        val xray = XrayRuntimeController(service)
        assertTrue(xray.isRunning())
        assertEquals(xray.version(), store.xrayVersion())
        assertTrue(store.isRunning())

        service.onStartCommand(Intent(app, NOLIGHTVpnService::class.java).setAction(NOLIGHTVpnService.ACTION_DISCONNECT), 0, 2)
        assertFalse(awaitStatus().getBooleanExtra("running", true))
        assertFalse(xray.isRunning())
        assertFalse(store.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aMissingOrBadLinkEndsWithAnError() {
        for (link in listOf(null, "vless://nonsense")) {
            link?.let { store.saveSelectedServer("DE1", it) }
            start("com.ellavex.vpn.action.CONNECT")
            val status = awaitStatus()
            assertFalse(status.getBooleanExtra("running", true))
            // The error stays in the notification shade after the service has stopped.
            val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals(status.getStringExtra("error"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
    }

    @Test
    fun aRevokedVpnIsNoLongerWanted() {
        val service = connect()

        service.onRevoke()
        val status = awaitStatus()
        assertFalse(status.getBooleanExtra("running", true))
        assertFalse(status.getBooleanExtra("desired_connected", true))
        assertFalse(store.wantsConnected())
    }

    @Test
    fun aStatusRequestIsAnsweredWithASnapshot() {
        val service = start(NOLIGHTVpnService.ACTION_REQUEST_STATUS)
        val status = awaitStatus()
        assertTrue(status.getBooleanExtra("status_snapshot", false))
        assertFalse(status.getBooleanExtra("running", true))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theWatchdogReconnectsWhenXrayHasStopped() {
        val service = connect()
        val xray = XrayRuntimeController(service)
        xray.stop()

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertFalse(awaitStatus().getBooleanExtra("running", true))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Нет связи с сервером, переподключение…", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(awaitStatus().getBooleanExtra("running", false))
        assertTrue(xray.isRunning())
    }
}
