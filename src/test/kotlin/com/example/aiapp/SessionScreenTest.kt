package com.example.aiapp

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.aiserver.Agent

/** The session screen, opened through MainActivity from a session link, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class SessionScreenTest {
    private val standIn = StandInRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun agent(vararg messages: String): Agent {
        standIn.server.stepMs = 1
        val agent = standIn.server.spawn(JSONObject().put("setup", "lab").put("provider", "claude").put("title", "Words"))
        for (text in messages) {
            agent.message(text, emptyList())
            agent.settle()
        }
        return agent
    }

    private fun open(agent: Agent): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(sessionIntent(app, agent.id))

    private fun count(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    private fun scrollTo(text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
        waitFor(text)
    }

    @Test
    fun openingShowsTheTranscriptAndLiveEvents() {
        val agent = agent("hello brave world")
        open(agent).use {
            // The markdown reply, its code block and the tool run that counted the words, then
            // the user's message above them.
            waitFor("world brave hello")
            // A turn taken while the screen is open comes in over the live stream.
            agent.message("second thought", emptyList())
            waitFor("thought second")
            scrollTo("You wrote")
            scrollTo("Bash")
            scrollTo("hello brave world")
        }
    }

    @Test
    fun reopeningReadsTheCacheAndAResetReloads() {
        val agent = agent("first words here")
        open(agent).use { waitFor("here words first") }
        val fetched = standIn.server.calls.count { it.path.contains("/transcript") && it.path.contains("limit=80") }
        open(agent).use {
            waitFor("here words first")
            // The cached opening is shown; the server is only asked whether it still matches.
            assertEquals(fetched, standIn.server.calls.count { it.path.contains("/transcript") && it.path.contains("limit=80") })
            agent.resetHistory()
            agent.message("after the reset", emptyList())
            waitFor("reset the after")
            scrollTo("first words here")
            assertEquals(1, count("first words here"))
        }
    }

    @Test
    fun scrollingUpLoadsAnOlderPage() {
        val agent = agent(*Array(20) { "turn number $it" })
        open(agent).use {
            waitFor("19 number turn")
            // The opening window holds the newest turns only; the first one comes with older pages.
            // Each scroll to the oldest row loaded so far lets the list ask for the page before it.
            val list = compose.onNode(hasScrollToIndexAction())
            val end = System.currentTimeMillis() + 20_000
            while (count("turn number 0") == 0) {
                assertTrue("the first turn never came", System.currentTimeMillis() < end)
                list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
                compose.waitForIdle()
            }
            assertTrue(standIn.server.calls.any { it.path.contains("/transcript") && it.path.contains("before=") })
        }
    }

    @Test
    fun theUsageDialogShowsTheServersWindows() {
        val agent = agent("count these words")
        open(agent).use {
            waitFor("words these count")
            compose.onNodeWithContentDescription("Usage").performClick()
            waitFor("5-hour")
            waitFor("Week")
        }
    }
}
