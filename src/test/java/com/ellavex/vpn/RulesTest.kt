package com.ellavex.vpn

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.NolightSubscriptionReminderReceiver
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.VpnServer
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import com.ellavex.vpn.vpn.TunnelHealthChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun onlyTheClientsOwnMessagesReachTheUser() {
        assertEquals(NolightApiClient.AUTH_ERROR, IllegalStateException(NolightApiClient.AUTH_ERROR).safeUiError())
        assertEquals(NolightApiClient.REQUEST_ERROR, JSONException("No value for accessToken").safeUiError())
        assertEquals(NolightApiClient.REQUEST_ERROR, IllegalStateException("Job was cancelled").safeUiError())
        assertEquals(NolightApiClient.REQUEST_ERROR, IllegalStateException().safeUiError())
    }

    @Test
    fun aFailedSwitchRestoresThePreviousServerAndReconnects() {
        val store = NolightVpnConfigStore(context)
        val previous = VpnServer("de1", "DE1", "Германия", "Германия", "Франкфурт", vlessLink = "vless://a@localhost:1#DE")
        val next = VpnServer("nl2", "NL2", "Нидерланды", "Нидерланды", "Амстердам", vlessLink = "vless://b@localhost:2#NL")
        store.saveSelectedServer(next.code, next.vlessLink!!)
        val uiState = mutableStateOf(NolightUiState(selectedServer = next))
        val rollbackServer = mutableStateOf<VpnServer?>(previous)
        val issue = mutableStateOf<String?>(null)
        val toggling = mutableStateOf(false)
        val startedAt = mutableStateOf(0L)
        val receiver = VpnStatusReceiver(
            store, CoroutineScope(Dispatchers.Unconfined), mutableStateOf(true), startedAt, uiState,
            rollbackServer, issue, toggling, mutableStateOf(VpnTransitionTarget.None), mutableStateOf(null), context,
        )
        receiver.onReceive(context, status(running = false, error = "Сервер недоступен"))
        assertEquals(previous, uiState.value.selectedServer)
        assertEquals("DE1", store.selectedServerCode())
        assertNull(rollbackServer.value)
        assertTrue(toggling.value)
        assertEquals("com.ellavex.vpn.action.RECONNECT", shadowOf(context).nextStartedService.action)

        // A plain connect, once the transition has shown long enough, is applied and reported.
        startedAt.value = 0L
        receiver.onReceive(context, status(running = true, error = null))
        assertTrue(uiState.value.isProtected)
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    private fun status(running: Boolean, error: String?) = Intent("com.ellavex.vpn.action.STATUS")
        .putExtra("running", running).putExtra("desired_connected", true).putExtra("error", error)

    @Test
    fun theReminderReceiverPostsOnlyForItsAction() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val receiver = NolightSubscriptionReminderReceiver()
        receiver.onReceive(context, Intent("other").putExtra("days", 3))
        assertEquals(0, notifications.allNotifications.size)
        receiver.onReceive(context, Intent("com.ellavex.vpn.action.SUBSCRIPTION_REMINDER").putExtra("days", 3).putExtra("plan", "P"))
        assertEquals("До окончания NOLIGHT осталось 3 дн.", notifications.getNotification(30_003).extras.getString("android.title"))
    }

    @Test
    fun theHealthCheckerAcceptsTheUrlsTheServiceProbes() {
        val checker = TunnelHealthChecker(
            listOf(BuildConfig.VPN_HEALTH_CHECK_URL, BuildConfig.VPN_HEALTH_CHECK_FALLBACK_URL),
            resolveHost = { true },
            reachUrl = { it == BuildConfig.VPN_HEALTH_CHECK_FALLBACK_URL },
        )
        assertTrue(checker.check().probeReached)
    }
}
