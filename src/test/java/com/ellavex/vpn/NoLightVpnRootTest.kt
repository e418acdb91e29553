package com.ellavex.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ellavex.vpn.vpn.NOLIGHTVpnService
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The whole UI through MainActivity, against the stand-in backend, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NoLightVpnRootTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = StubBackendProcess.ensureRunning()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Past the splash to the sign-in screen, with the stand-in's update offer put off. */
    private fun start() {
        waitFor("Позже")
        click("Позже")
        waitFor("Получить код")
    }

    private fun signIn(email: String) {
        start()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        click("Получить код")
        waitFor("Код из письма")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(StubBackendProcess.codeFor(email))
        click("Войти")
        waitFor("Главная")
    }

    @Test
    fun signInShowsTheServersAndKeepsTheChosenOne() {
        signIn("paid-list@example.org")
        waitFor("Германия")
        rule.waitUntil(15_000) { rule.onAllNodesWithText(" мс", substring = true).fetchSemanticsNodes().size == 5 }
        click("Нидерланды")
        assertEquals("NL2", NolightVpnConfigStore(app).selectedServerCode())
        waitFor("Сервер: Нидерланды")
    }

    @Test
    fun connectAndDisconnectReachTheService() {
        ShadowVpnService.setPrepareResult(null)
        signIn("paid-vpn@example.org")
        waitFor("Германия")
        val services = shadowOf(app)
        services.clearStartedServices()
        click("Подключить")
        assertEquals("com.ellavex.vpn.action.CONNECT", services.nextStartedService.action)
        app.sendBroadcast(Intent("com.ellavex.vpn.action.STATUS").setPackage(app.packageName).putExtra("running", true))
        waitFor("Отключить")
        click("Отключить")
        assertEquals(NOLIGHTVpnService.ACTION_DISCONNECT, services.nextStartedService.action)
    }

    @Test
    fun theChosenThemeIsKept() {
        signIn("free-theme@example.org")
        click("Настройки")
        click("Светлая")
        rule.waitForIdle()
        assertEquals(NolightThemeMode.Light, NolightThemeStore(app).read())
        assertTrue(NolightColors.lightMode)
    }

    @Test
    fun anExcludedAppIsKept() {
        val notes = ComponentName("org.example.notes", "org.example.notes.MainActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(notes)
            addIntentFilterForActivity(notes, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        signIn("free-apps@example.org")
        click("Настройки")
        waitFor("org.example.notes")
        click("org.example.notes")
        assertEquals(setOf("org.example.notes"), NolightVpnConfigStore(app).excludedApps())
    }

    @Test
    fun anEmptyEmailShowsTheError() {
        start()
        click("Получить код")
        waitFor("Не удалось выполнить запрос. Попробуйте позже.")
    }
}
