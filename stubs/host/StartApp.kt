/*
 * The app's host on this machine, which has no Android device: MainActivity under Robolectric,
 * against the stand-in backend that stubs/host/start.sh runs. Prints the texts the screen shows;
 * then each console line acts on it, as a user would: "type <text>" fills the last text field,
 * "tap <text>" presses what shows that text; the end of input ends the app.
 */
package com.ellavex.vpn

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    // Resumed coroutines wait for the clock, so recomposition stays on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun run() {
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            when {
                line.startsWith("type ") ->
                    compose.onAllNodes(hasSetTextAction()).run { get(fetchSemanticsNodes().size - 1) }
                        .performTextReplacement(line.removePrefix("type "))
                line.startsWith("tap ") -> compose.onAllNodesWithText(line.removePrefix("tap "))[0].performClick()
                else -> continue
            }
            show()
        }
    }

    /** Lets the app settle (its requests run on other threads), then prints each text on the screen. */
    private fun show() {
        repeat(8) {
            compose.mainClock.advanceTimeBy(500)
            Thread.sleep(250)
            compose.waitForIdle()
        }
        println("---- экран ----")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
