package com.ellavex.vpn

import androidx.test.core.app.ApplicationProvider
import com.ellavex.vpn.core.NolightApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NolightApiClientTest {
    private val api = NolightApiClient(ApplicationProvider.getApplicationContext())

    @Test
    fun signInLoadsThePaidProfileAndItsServers() = runBlocking {
        StubBackendProcess.ensureRunning()
        api.startEmail("paid-api@example.org")
        val session = api.verifyEmail("paid-api@example.org", StubBackendProcess.codeFor("paid-api@example.org"))
        val profile = api.loadVpnProfile(session.accessToken)
        assertTrue(profile.active)
        val loaded = api.loadServers(profile.subscriptionUrl)
        assertEquals(listOf("DE1", "NL2", "FI3", "PL4", "FR5"), loaded.servers.map { it.code })
        val finland = loaded.servers[2]
        assertEquals("Финляндия", finland.displayName)
        assertEquals("Тестовый сервер", finland.serverDescription)
        assertTrue(finland.vlessLink!!.startsWith("vless://"))
        assertEquals(50L shl 30, loaded.trafficLimitBytes)
        assertEquals(0L, loaded.trafficUsedBytes)
    }
}
