package com.ellavex.vpn

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ellavex.vpn.core.MobileVpnProfile
import com.ellavex.vpn.core.NolightLocalCache
import com.ellavex.vpn.core.NolightTokenStore
import com.ellavex.vpn.core.VpnServer
import com.ellavex.vpn.vpn.NOLIGHTVpnService
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
    // Resumed coroutines wait for the clock, so recomposition stays on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = StubBackendProcess.ensureRunning()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Past the splash, with the stand-in's update offer put off, until the screen shows [text]. */
    private fun start(text: String = "Получить код") {
        waitFor("Позже")
        click("Позже")
        waitFor(text)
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

    @Test
    fun theProfileShowsThePaidPlanAndSignOutClearsTheSession() {
        signIn("paid-profile@example.org")
        waitFor("Германия")
        click("Профиль")
        waitFor("NOLIGHT Premium")
        val expires = LocalDate.now(ZoneOffset.UTC).plusDays(30).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        rule.onNodeWithText("Действует до $expires").assertExists()
        rule.onNodeWithText("Осталось дней: 30").assertExists()
        rule.onNodeWithText("Трафик: 0 МБ из 50,0 ГБ").assertExists()
        click("Выйти")
        waitFor("Получить код")
        assertNull(NolightTokenStore(app).readToken())
        assertNull(NolightVpnConfigStore(app).selectedServerCode())
    }

    @Test
    fun withMoreThanFiveServersAStarredServerIsListedFirst() {
        // A stored session whose token the backend refuses: the cached account stays on screen.
        NolightTokenStore(app).saveSession("unknown-token", "cached@example.org", "cached")
        val servers = (1..6).map { VpnServer("s$it", "S$it", "Сервер $it", "", "", vlessLink = "vless://id@localhost:1/#S$it") }
        NolightLocalCache(app).save(MobileVpnProfile(true, "NOLIGHT Premium", null, 30, ""), servers)
        rule.activityRule.scenario.recreate()
        start("Все серверы")
        click("Все серверы")
        waitFor("☆")
        assertEquals(6, rule.onAllNodesWithText("☆").fetchSemanticsNodes().size)
        rule.onNode(hasText("☆") and hasAnySibling(hasText("Сервер 6")), useUnmergedTree = true).performClick()
        waitFor("★")
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Сервер 6") < top("Сервер 1"))
    }

    @Test
    fun theUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        waitFor("Обновить")
        click("Обновить")
        rule.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.ellavex.vpn.fileprovider", install.data?.authority)
        assertArrayEquals(File("target/resources.ap_").readBytes(), File(app.cacheDir, "updates/nolight-1.1.6.apk").readBytes())
    }
}
