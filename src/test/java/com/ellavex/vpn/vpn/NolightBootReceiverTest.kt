package com.ellavex.vpn.vpn

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.ellavex.vpn.core.MobileVpnProfile
import com.ellavex.vpn.core.NolightLocalCache
import com.ellavex.vpn.core.VpnServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NolightBootReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun boot(wanted: Boolean, link: String?, active: Boolean): Intent? {
        val store = NolightVpnConfigStore(app)
        store.clear()
        link?.let { store.saveSelectedServer("DE1", it) }
        store.saveDesiredConnected(wanted)
        val server = VpnServer("1", "DE1", "Германия", "DE", "Берлин", vlessLink = TEST_LINK)
        NolightLocalCache(app).save(MobileVpnProfile(active, "P", null, 10, ""), listOf(server))
        NolightBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        return shadowOf(app).nextStartedService
    }

    @Test
    fun startsTheServiceWhenAConnectionIsWanted() {
        val started = boot(wanted = true, link = TEST_LINK, active = true)
        assertEquals(NOLIGHTVpnService::class.java.name, started?.component?.className)
        assertEquals("com.ellavex.vpn.action.CONNECT", started?.action)
    }

    @Test
    fun startsNothingWhenAConditionIsMissing() {
        assertNull(boot(wanted = false, link = TEST_LINK, active = true))
        assertNull(boot(wanted = true, link = null, active = true))
        assertNull(boot(wanted = true, link = TEST_LINK, active = false))
    }
}
