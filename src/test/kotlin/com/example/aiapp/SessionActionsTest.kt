/*
 * Drives MainActivity's session screen against standIn's server. open spawns a session only after
 * the empty-list hint shows, refreshes, opens the session and waits for the composer's "Message"
 * field. Every wait polls semantics nodes for up to 20 seconds, and press waits for a content
 * description before invoking its click action. Each test checks the screen and also what reached
 * the agent, either through the events it recorded (eventsOf) or through fields such as title,
 * model, status, permissionMode, notify and cwd. The tests cover queueing, attachments, commands,
 * questions, the model switch, Stop, manual permission mode, session settings and the crash
 * report.
 */
package com.example.aiapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.aiserver.Agent

@RunWith(AndroidJUnit4::class)
class SessionActionsTest {
    /**
     * The content description of each queued-message tile, so counting nodes that carry it counts
     * the queued messages.
     */
    private val WAITING = "Waiting to be read; tap to take it back"
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun until(what: () -> Boolean) = compose.waitUntil(20_000) { what() }

    /**
     * Waits until at least one node matches, then returns the single-node finder, which fails when
     * used if several nodes match.
     */
    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, substring)
    }

    private fun waitGone(description: String) =
        until { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isEmpty() }

    /** A new session on the stand-in, opened from the Sessions tab. */
    private fun open(title: String): Agent {
        // The session is spawned after the hint shows, so it only enters the list through the
        // Refresh click.
        waitFor("No sessions. Tap + to spawn one.")
        val agent = standIn.server.spawn(JSONObject().put("setup", "lab").put("provider", "claude").put("title", title))
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor(title).performClick()
        waitFor("Message")
        return agent
    }

    private fun press(description: String) {
        until { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
    }

    // The composer's field comes after any in the transcript.
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)

    private fun say(text: String, button: String = "Send") {
        type(text)
        // The button defaults to Send. While the session is working, the tests pass "Queue"
        // instead.
        press(button)
    }

    private fun eventTexts(agent: Agent, type: String) = agent.eventsOf(type).map { it.optString("text") }

    @Test
    fun aSentMessageIsAnsweredAndOneSentWhileWorkingWaitsInTheQueue() {
        val agent = open("Chat")
        say("hello there")
        // The reply holds a fixed line and the words in reverse order: "hello there" comes back as
        // "there hello".
        waitFor("Your words backwards", substring = true)
        waitFor("there hello", substring = true)

        // This keeps the session working long enough for the next two messages to be queued, not
        // sent.
        say("wait sleep:4")
        waitFor("working")
        say("after the wait", "Queue")
        say("refuse: not this one", "Queue")
        // Both messages are shown as waiting, then the session reads the first one as a
        // userMessage and only one tile remains.
        until { compose.onAllNodes(hasContentDescription(WAITING)).fetchSemanticsNodes().size == 2 }
        until { "after the wait" in eventTexts(agent, "userMessage") }
        until { compose.onAllNodes(hasContentDescription(WAITING)).fetchSemanticsNodes().size == 1 }
        // Both messages were recorded as messageQueued, in the order they were queued.
        assertEquals(listOf("after the wait", "refuse: not this one"), eventTexts(agent, "messageQueued"))

        // The one the session never reads is taken back into the draft.
        waitFor("your turn")
        // Tapping the remaining tile removes it from the queue, puts its text back into the
        // composer, and makes the server record exactly one messageDropped.
        compose.onNodeWithContentDescription(WAITING).performClick()
        waitGone(WAITING)
        compose.onNode(hasSetTextAction() and hasText("refuse: not this one")).assertExists()
        assertEquals(1, agent.eventsOf("messageDropped").size)
    }

    @Test
    fun aPickedAndASharedFileAreUploadedAndTheirIdsGoWithTheMessage() {
        val agent = open("Files")
        val picked = File(standIn.folder, "notes.txt").apply { writeText("some notes") }
        val shared = File(standIn.folder, "shared.txt").apply { writeText("shared bytes") }
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("File").performClick()
        // The activity's shadow hands over the ACTION_OPEN_DOCUMENT request that the File pick
        // started, and answers it with the picked file's Uri as if the user had chosen it.
        compose.runOnUiThread {
            val shadow = shadowOf(compose.activity)
            val request = shadow.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // Attachment tiles are matched by part of their content description, so one matcher counts
        // all of them.
        val tiles = hasContentDescription("Attached file", substring = true)
        until { compose.onAllNodes(tiles).fetchSemanticsNodes().size == 1 }
        // Another app shares a file and a line into the open session.
        compose.runOnUiThread {
            // Delivered to the running activity as a new intent. Its stream becomes a second tile
            // and its text becomes the message text.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)).putExtra(Intent.EXTRA_TEXT, "shared words"))
        }
        until { compose.onAllNodes(tiles).fetchSemanticsNodes().size == 2 }
        press("Send")
        until { agent.eventsOf("userMessage").isNotEmpty() }
        val sent = agent.eventsOf("userMessage").single()
        assertEquals("shared words", sent.getString("text"))
        // The attachments array holds the upload ids, and agent.file returns the bytes stored
        // under each.
        val ids = List(sent.getJSONArray("attachments").length()) { sent.getJSONArray("attachments").getString(it) }
        // sortedBy puts ids that end in "shared.txt" last (false sorts before true), so the
        // expected order holds whatever order the uploads finished in.
        assertEquals(listOf("some notes", "shared bytes"), ids.sortedBy { it.endsWith("shared.txt") }.map { String(agent.file(it)) })
        // The tiles are cleared once the message has been sent.
        until { compose.onAllNodes(tiles).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anAnsweredQuestionAModelSwitchAndStopReachTheSession() {
        val agent = open("Controls")
        // The draft outlives the screen.
        type("kept for later")
        // Leaving with Back and reopening the session from the list shows the kept draft, which is
        // then emptied by replacing it with an empty string.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Controls").performClick()
        compose.onNode(hasSetTextAction() and hasText("kept for later")).performTextReplacement("")

        // A command picked from the suggestions goes to the session as a command.
        type("/re")
        // Picking the suggestion types the command into the field. "Checked" is appended as its
        // argument, and the session's title becomes "Checked".
        waitFor("/rename <name>").performClick()
        say("Checked")
        until { agent.title == "Checked" }
        waitFor("Checked")

        // This message makes the session ask a question with the options red and green. Picking
        // one and pressing Answer sends ["red"].
        say("ask: Which colour? red, green")
        waitFor("Which colour?")
        waitFor("red").performClick()
        compose.onNodeWithText("Answer").performClick()
        until { agent.eventsOf("answered").isNotEmpty() }
        assertEquals("[\"red\"]", agent.eventsOf("answered").single().getJSONArray("answers").toString())
        waitFor("your turn")

        // The conversation holds context now, so the switch asks first.
        compose.onNodeWithText("default").performClick()
        // The model chip reads "default" until a model is picked. The confirmation must be
        // accepted before agent.model changes.
        waitFor("sonnet").performClick()
        waitFor("Switch to sonnet?")
        compose.onNodeWithText("Switch").performClick()
        until { agent.model == "sonnet" }

        press("Stop")
        // After Stop, the status shows as "exited", and a Start button takes the place of Stop.
        waitFor("exited")
        assertEquals("exited", agent.status)
        compose.onNodeWithContentDescription("Start").assertExists()
    }

    @Test
    fun inTheManualModeAToolRunAsksFirstAndItsAnswerReachesTheSession() {
        val agent = open("Careful")
        // The permission chip moves from "auto" to "manual", and the test waits until the agent
        // reports the new mode before sending.
        compose.onNodeWithText("auto").performClick()
        waitFor("manual").performClick()
        until { agent.permissionMode == "manual" }
        say("count these")
        waitFor("Allow Bash: wc -w -c?").assertExists()
        // A permission ask is answered by its pick alone.
        waitFor("Allow").performClick()
        until { agent.eventsOf("answered").isNotEmpty() }
        // The permission ask is answered with its pick alone, ["Allow"], and the reversed reply
        // then shows the tool run went ahead.
        assertEquals("[\"Allow\"]", agent.eventsOf("answered").single().getJSONArray("answers").toString())
        waitFor("these count", substring = true)
    }

    @Test
    fun settingsRenameMuteAndMoveTheSessionAndTheReportCarriesTheLastCrashOnce() {
        val agent = open("Old name")
        // An uncaught exception on another thread, which join waits for. Its message is looked for
        // in the copied report at the end.
        thread { throw IllegalStateException("crashed for the report") }.join()

        compose.onNodeWithContentDescription("Session settings").performClick()
        // The rename field is found by its current text, the old title.
        compose.onNode(hasSetTextAction() and hasText("Old name")).performTextReplacement("New name")
        compose.onNodeWithText("Rename").performClick()
        until { agent.title == "New name" }
        // The dialog closes once the rename is answered; the screen then shows the new name.
        until { compose.onAllNodesWithText("Rename").fetchSemanticsNodes().isEmpty() }
        waitFor("New name")

        compose.onNodeWithContentDescription("Session settings").performClick()
        until { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The one toggle in the settings dialog switches notifications off for this session, as
        // agent.notify shows.
        compose.onNode(isToggleable()).performClick()
        until { !agent.notify }
        // The folder is created under standIn.folder before the move, and the agent's cwd becomes
        // the relative name "work".
        File(standIn.folder, "work").mkdir()
        compose.onNode(hasSetTextAction() and hasText("Working folder")).performTextInput("work")
        compose.onNodeWithText("Move").performSemanticsAction(SemanticsActions.OnClick)
        until { agent.cwd == "work" }

        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // Copies the report through the button's click action, then reads the first item of the
        // clipboard's primary clip.
        fun report(): String {
            compose.onNodeWithText("Copy render report").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            return clipboard.primaryClip!!.getItemAt(0).text.toString()
        }
        assertTrue(report().contains("crashed for the report"))
        // The first copy carries the crash message and the second does not, so each crash is
        // reported only once.
        assertFalse(report().contains("crashed for the report"))
    }
}
