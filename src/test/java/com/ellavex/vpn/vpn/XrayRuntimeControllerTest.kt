package com.ellavex.vpn.vpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayRuntimeControllerTest {
    @Test
    fun aConfigWithoutOutboundsFailsToStart() {
        val xray = XrayRuntimeController(Robolectric.buildService(NOLIGHTVpnService::class.java).get())
        assertThrows(XrayRuntimeException::class.java) { xray.start("""{"inbounds":[]}""") }
        assertThrows(XrayRuntimeException::class.java) { xray.start("not json") }
        assertFalse(xray.isRunning())
    }
}
