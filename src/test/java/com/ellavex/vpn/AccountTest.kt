/*
 * Exercises the account loading path against a stub backend under Robolectric: a paid account
 * loads servers, keeps the stored selection and can be rebuilt from the cache; a free account
 * stops a wanted connection; a stale cached expiry doesn't override the live answer; and an update
 * check reports a newer build. The tests share one set of Compose states and real store, cache and
 * API instances built on the application context, in the same order of calls as production: sign
 * in, then load.
 */
package com.ellavex.vpn

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ellavex.vpn.core.NolightApiClient
import com.ellavex.vpn.core.NolightLocalCache
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.UpdateInfo
import com.ellavex.vpn.vpn.NOLIGHTVpnService
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Robolectric supplies the application context, so the store, cache and client run against
     * real Android storage.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val api = NolightApiClient(context)
    private val store = NolightVpnConfigStore(context)
    private val cache = NolightLocalCache(context)
    /**
     * Plain mutableStateOf values stand in for the screen's state; each test reads them after the
     * call.
     */
    private val desiredConnected = mutableStateOf(false)
    private val alertMessage = mutableStateOf<String?>(null)
    private val state = mutableStateOf(NolightUiState())
    private val serverCheckIssue = mutableStateOf<String?>(null)
    private val serverLoadGeneration = mutableStateOf(0)
    private val isAuthenticated = mutableStateOf(false)

    /**
     * Runs before every test, so each one can reach the stub backend.
     */
    @Before
    fun startBackend() = StubBackendProcess.ensureRunning()

    /**
     * Signs in with an email code from the stub, loads the account and returns the token for tests
     * that call restoreSession.
     */
    private suspend fun load(email: String): String {
        api.startEmail(email)
        val token = api.verifyEmail(email, StubBackendProcess.codeFor(email)).accessToken
        loadAccount(
            api, store, cache, context, desiredConnected, alertMessage, state, serverCheckIssue,
            serverLoadGeneration, isAuthenticated, token,
        )
        return token
    }

    @Test
    fun aPaidAccountKeepsTheStoredServerAndIsCached() = runBlocking {
        // The saved link is a placeholder; assertion 684 checks that it is replaced by the
        // matching listed server's link.
        store.saveSelectedServer("FI3", "vless://old")
        load("paid-account@example.org")
        assertEquals(5, state.value.servers.size)
        assertEquals("FI3", state.value.selectedServer?.code)
        assertEquals(state.value.selectedServer?.vlessLink, store.selectedVlessLink())
        assertTrue(state.value.subscription.active)
        assertTrue(state.value.subscription.expiresText.startsWith("Действует до "))
        // 50L shl 30 is 50 GiB, 53,687,091,200 bytes.
        assertEquals(50L shl 30, state.value.subscription.trafficLimitBytes)
        assertTrue(isAuthenticated.value)
        // One live load so far gives a counter of 1.
        assertEquals(1, serverLoadGeneration.value)

        // The cached snapshot gives the same account without the network.
        state.value = NolightUiState()
        loadCachedAccount(store, cache, context, desiredConnected, alertMessage, state, serverCheckIssue, serverLoadGeneration, isAuthenticated)
        assertEquals(5, state.value.servers.size)
        assertEquals("", cache.read()!!.first.subscriptionUrl)
        // The cached apply also increments the counter, 1 to 2.
        assertEquals(2, serverLoadGeneration.value)
    }

    @Test
    fun anInactiveSubscriptionGetsNoServersAndStopsAWantedConnection() = runBlocking {
        // Both the in-memory and the stored flag are set, so either would count as a wanted
        // connection.
        desiredConnected.value = true
        store.saveDesiredConnected(true)
        load("free-account@example.org")
        assertTrue(state.value.servers.isEmpty())
        assertFalse(state.value.subscription.active)
        assertFalse(desiredConnected.value)
        assertFalse(store.wantsConnected())
        assertNotNull(alertMessage.value)
        // Robolectric records started services; the disconnect comes from stopNolightVpn.
        assertEquals(NOLIGHTVpnService.ACTION_DISCONNECT, shadowOf(context).nextStartedService.action)
        // An inactive subscription still signs the user in.
        assertTrue(isAuthenticated.value)
    }

    @Test
    fun aStaleCachedExpiryStopsNoConnectionThatTheServerStillAllows() = runBlocking {
        val token = load("paid-account@example.org")
        val (profile, servers) = cache.read()!!
        // Only the cached copy gets a past expiry; the backend still reports the account active.
        cache.save(profile.copy(expiresAt = "2020-01-01T00:00:00Z"), servers)
        desiredConnected.value = true
        store.saveDesiredConnected(true)
        restoreSession(store, cache, context, desiredConnected, alertMessage, state, serverCheckIssue, serverLoadGeneration, isAuthenticated, token, api)
        // The stored wish to connect survives, and no alert is raised.
        assertTrue(store.wantsConnected())
        assertNull(alertMessage.value)
        assertTrue(state.value.subscription.active)
    }

    @Test
    fun aNewerBuildIsOffered() = runBlocking {
        val job = mutableStateOf<Job?>(null)
        val update = mutableStateOf<UpdateInfo?>(null)
        // Launched on IO; join waits for the job before the result is read.
        checkForUpdates(CoroutineScope(Dispatchers.IO), job, update, api)
        job.value?.join()
        // The stub backend is expected to advertise version code 126.
        assertEquals(126, update.value?.versionCode)
    }
}
