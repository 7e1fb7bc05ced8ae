/*
 * Drives MainActivity's session list against standIn's server. session spawns an agent and
 * overwrites its status and lastActivity, so that order and age labels can be set per test.
 * refreshWith waits for the empty-list hint, spawns the given sessions, clicks Refresh and returns
 * the agents in argument order. The tests check ordering and labels, the server settings screen,
 * deletion with and without a refusal, and the texts shown for an empty list, an unknown token and
 * an unreachable server.
 */
package com.example.aiapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.aiserver.Agent

@RunWith(AndroidJUnit4::class)
class SessionListTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(text, substring)
    }

    private fun session(title: String, status: String, secondsAgo: Long): Agent =
        standIn.server.spawn(JSONObject().put("setup", "lab").put("provider", "claude").put("title", title)).also {
            it.status = status
            // lastActivity is in seconds as a Double. With secondsAgo 7_200 it lies two hours
            // before now, which the list shows as "2h ago".
            it.lastActivity = System.currentTimeMillis() / 1000.0 - secondsAgo
        }

    /**
     * The node's top edge in root coordinates. A smaller value sits higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    // Lets the first load land before the test adds sessions, then loads them.
    private fun refreshWith(vararg sessions: Triple<String, String, Long>) =
        waitFor("No sessions. Tap + to spawn one.").let {
            // Mapping keeps the argument order, so callers can destructure the result, for example
            // into gone and kept.
            sessions.map { (title, status, secondsAgo) -> session(title, status, secondsAgo) }
                .also { compose.onNodeWithContentDescription("Refresh").performClick() }
        }

    @Test
    fun listShowsSessionsInOrderAndSettingsOpensTheServerScreen() {
        refreshWith(Triple("Newer, running", "running", 60), Triple("Older, your turn", "awaitingInput", 7_200))
        waitFor("Newer, running")
        // A session awaiting input comes first, however old its last activity.
        assertTrue(top("Older, your turn") < top("Newer, running"))
        // The statuses awaitingInput and running are shown as "your turn" and "running".
        compose.onNodeWithText("your turn").assertExists()
        compose.onNodeWithText("running").assertExists()
        compose.onNodeWithText("2h ago").assertExists()

        compose.onNodeWithContentDescription("Settings").performClick()
        // The settings screen shows the saved host and the server's own port.
        compose.onNodeWithText("127.0.0.1").assertExists()
        compose.onNodeWithText("${standIn.server.port}").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Older, your turn")
    }

    @Test
    fun deleteRemovesTheSessionAndARefusedOneKeepsItsError() {
        val (gone, kept) = refreshWith(Triple("To delete", "idle", 60), Triple("Kept", "idle", 120))

        // Its own transcript goes too when the switch is on.
        waitFor("To delete").performTouchInput { longClick() }
        // The toggle in the delete dialog adds deleteForeign=true to the DELETE path, as the
        // recorded call shows.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("To delete").fetchSemanticsNodes().isEmpty() }
        assertFalse(standIn.server.sessions.any { it.id == gone.id })
        assertTrue(standIn.server.calls.any { it.method == "DELETE" && it.path == "/sessions/${gone.id}?deleteForeign=true" })

        // The server is told to answer this session's DELETE with 409 and this message. The row
        // and the server's one remaining session must both stay.
        standIn.server.refuse("DELETE", "/sessions/${kept.id}", "Kept is busy right now", 409)
        waitFor("Kept").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        waitFor("Kept is busy right now")
        compose.onNodeWithText("Kept").assertExists()
        assertEquals(1, standIn.server.sessions.size)
    }

    @Test
    fun emptyListShowsTheHintAndFailuresShowTheirText() {
        waitFor("No sessions. Tap + to spawn one.")
        // An exited session is still listed, and its presence hides the empty-list hint.
        session("Only one", "exited", 60)
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Only one")
        compose.onNodeWithText("No sessions. Tap + to spawn one.").assertDoesNotExist()

        // A token the stand-in does not know.
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Token (unchanged if left blank)").performTextInput("not-the-token")
        // The default screen leaves Save no height, so its click is sent as the action itself.
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        // An unknown token gives an error asking to re-enroll, and the previously loaded rows are
        // no longer shown.
        waitFor("Re-enroll by scanning", substring = true)
        compose.onNodeWithText("Only one").assertDoesNotExist()

        // With the server stopped, a refresh shows the connection failure text instead.
        standIn.server.stop()
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Couldn't reach the server", substring = true)
    }
}
