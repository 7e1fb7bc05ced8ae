/*
 * Drives the Setups tab of MainActivity with Compose UI tests. It runs against the AiServer that
 * StandInRule starts on a temp folder holding one setup, "home". The RuleChain wraps the compose
 * rule in StandInRule, so the server is running and its settings are saved before the activity
 * launches. Each test opens the tab, acts through dialogs, then checks both the screen and what
 * the server recorded. Server replies arrive asynchronously, so every check of new text polls for
 * up to 10 seconds.
 */
package com.example.aiapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.aiserver.AiServer

@RunWith(AndroidJUnit4::class)
class SetupsTabTest {
    private val standIn = StandInRule { folder -> AiServer(listOf("home" to folder)) }
    /**
     * A getter, not a stored val, because StandInRule assigns server only in before(), after this
     * class is constructed.
     */
    private val server: AiServer get() = standIn.server
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Outer rule first: StandInRule's before() runs before the activity starts and its after()
     * runs once the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The row's "Add", "Rename" and "Remove" buttons stay on screen under an open dialog, so a
     * plain text match would find two nodes; this keeps only the one inside the dialog.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Waiting for "home" ensures the setup list has loaded from the server before a test touches a
     * row.
     */
    private fun openSetups() {
        compose.onNodeWithText("Setups").performClick()
        waitFor("home")
    }

    /**
     * Fills the add dialog and presses Test but never confirms; callers wait for the reachability
     * line themselves. The key and attachments folder are fixed values that the first test checks
     * in the posted body.
     */
    private fun fillAdd(name: String, address: String) {
        compose.onNodeWithText("+ Add setup").performClick()
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("Address (host or host:port)").performTextInput(address)
        compose.onNodeWithText("Key (path as the backend sees it)").performTextInput("~/.ssh/box")
        compose.onNodeWithText("Attachments folder").performTextInput("~/inbox")
        compose.onNodeWithText("Test").performClick()
    }

    @Test
    fun addsASetupAfterTestingIt() {
        openSetups()
        fillAdd("box", "127.0.0.1:2222")
        waitFor("Reachable: claude \u00b7 llama")
        dialogButton("Add").performClick()
        waitFor("127.0.0.1:2222")
        val ssh = JSONObject(server.calls.last { it.method == "POST" && it.path == "/setups" }.body).getJSONObject("ssh")
        assertEquals(listOf("127.0.0.1", 2222, "~/.ssh/box", "~/inbox"),
            listOf("address", "port", "identityFile", "attachmentsDir").map { ssh.get(it) })
        // The new setup is listed after the existing one.
        assertEquals(listOf("home", "box"), server.setups.map { it.name })
    }

    @Test
    fun aFailedTestSaysWhy() {
        openSetups()
        fillAdd("far", "far.invalid")
        // A name under .invalid never resolves, so pressing Test yields the failure text, and no
        // setup is added.
        waitFor("Not reachable: Couldn't reach far.invalid: the name far.invalid does not resolve")
    }

    @Test
    fun renamesASetup() {
        openSetups()
        compose.onNodeWithText("Rename").performClick()
        // Clearing first matters: without it the typed text would be appended to the current name
        // "home".
        compose.onNodeWithText("Name").performTextClearance()
        compose.onNodeWithText("Name").performTextInput("desk")
        dialogButton("Rename").performClick()
        waitFor("desk")
        assertEquals("desk", server.setups.single().name)
    }

    @Test
    fun asksASetupAgainWhatItHas() {
        // Emptying the setup's backends before the tab opens makes its row show the nothing-found
        // text; Rediscover then has to fetch them again.
        server.setups.single().backends = emptyList()
        openSetups()
        compose.onNodeWithText("Nothing found on it. Install something and rediscover.").assertExists()
        compose.onNodeWithText("Rediscover").performClick()
        waitFor("claude \u00b7 llama")
    }

    @Test
    fun deletesASetupAfterConfirming() {
        openSetups()
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithText("Remove \"home\"?").assertExists()
        dialogButton("Remove").performClick()
        // The inverse of waitFor: the test polls until no node reads "home" any more.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("home").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.setups.isEmpty())
    }
}
