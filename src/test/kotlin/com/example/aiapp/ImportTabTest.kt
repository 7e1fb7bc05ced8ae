/*
 * Tests the Import tab, which lists transcript files kept under AiServer.TRANSCRIPTS in each
 * setup's folder and turns picked ones into new sessions on the server. transcript writes such a
 * file with a meta line, one user message and any extra event lines, so its title and line count
 * are known in advance. Tests add setups to the server's list, open the tab by its label, and
 * reach rows through row, which scrolls the list and fires the row's semantics actions directly.
 * Results are checked on the server's sessions and the disk as well as on screen; two tests slow
 * or hold the server to order its replies.
 */
package com.example.aiapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.aiserver.AiServer
import stubs.aiserver.Backend
import stubs.aiserver.Machine

/** The Import tab against the stand-in, started enrolled through the real MainActivity. */
@RunWith(AndroidJUnit4::class)
class ImportTabTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** A transcript file the setup's folder keeps, named by its meta line. */
    private fun transcript(folder: File, id: String, vararg more: String) =
        File(folder, AiServer.TRANSCRIPTS).apply { mkdirs() }.resolve("$id.jsonl").apply {
            val lines = listOf("""{"type":"meta","title":"$id","cwd":"/home/me/app"}""", """{"type":"userMessage","text":"Why does $id fail?"}""")
            writeText((lines + more).joinToString("\n"))
        }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A row scrolled into the list's view; taps go to it through its own actions, clear of the bar over the list. */
    private fun row(title: String): SemanticsNodeInteraction {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        return compose.onNodeWithText(title)
    }

    private fun openTab(first: String) {
        compose.onNodeWithText("Import").performClick()
        // Waits for the given row to show, meaning the first listing has arrived.
        compose.waitUntil(10_000) { shown(first) }
    }

    @Test
    fun listsEachSetupsSessionsAndOpensOneAsANewSession() {
        val desk = Files.createTempDirectory("desk").toFile()
        standIn.server.setups += Machine(standIn.server, "desk", "Desk", desk, null)
        // Box has only a llama backend, which the tab reports as no Claude CLI and nothing to
        // continue.
        standIn.server.setups += Machine(standIn.server, "box", "Box", desk, null).apply { backends = listOf(Backend("llama", "llama")) }
        // One usage line makes three lines in all, and its context of 12345 shows as 12k.
        val login = transcript(standIn.folder, "login", """{"type":"usageDelta","tokens":40,"context":12345}""")
        transcript(desk, "deploy")
        // A lock file beside deploy's transcript makes the tab report it as being run on that
        // machine.
        File(desk, "${AiServer.TRANSCRIPTS}/deploy.lock").createNewFile()
        openTab("login")
        compose.onNodeWithText("named · 12k context · 3 lines · ${login.length()} B").assertExists()
        // The tab opens on lab, so Desk's transcript is absent until Desk is picked.
        assertFalse(shown("deploy"))

        compose.onNodeWithText("Desk").performClick()
        compose.waitUntil(10_000) { shown("deploy") && !shown("login") }
        compose.onNodeWithText("something on that machine is running it").assertExists()
        compose.onNodeWithText("Box").performClick()
        compose.onNodeWithText("Box has no Claude CLI, so there is nothing here to continue.").assertExists()
        compose.onNodeWithText("lab").performClick()
        compose.waitUntil(10_000) { shown("login") }

        // Picks the plan mode before the row is tapped; the new session must carry it.
        compose.onNodeWithText("plan").performClick()
        row("login").performSemanticsAction(SemanticsActions.OnClick)
        // Done once a session exists and the permission choices have gone from the screen.
        compose.waitUntil(10_000) { standIn.server.sessions.isNotEmpty() && !shown("Permissions") }
        val session = standIn.server.sessions.single()
        assertTrue(session.imported)
        assertEquals(listOf("login", "plan"), listOf(session.title, session.permissionMode))
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Why does login fail?", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        desk.deleteRecursively()
    }

    @Test
    fun picksImportTogetherAndLeaveTheListWhileAFailureKeepsItsError() {
        // Each server step takes 400 ms so the importing state lasts long enough to be seen.
        standIn.server.stepMs = 400
        // Modified times order the rows: one newest, then two, then bad.
        transcript(standIn.folder, "bad", "not an event").setLastModified(1_000_000)
        transcript(standIn.folder, "two").setLastModified(2_000_000)
        transcript(standIn.folder, "one").setLastModified(3_000_000)
        openTab("one")

        // A long press starts selection; later plain taps add to it, and a selected row's text
        // gains (selected).
        row("bad").performSemanticsAction(SemanticsActions.OnLongClick)
        row("bad (selected)").assertExists()
        row("one").performSemanticsAction(SemanticsActions.OnClick)
        row("two").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("3 selected").assertExists()
        // The last Import node is the action for the selection, the first being the tab's own
        // label.
        compose.onAllNodesWithText("Import").onLast().performClick()

        compose.waitUntil(10_000) { shown("importing") }
        compose.waitUntil(20_000) { !shown("one") && !shown("two") && shown("Line 3 of bad.jsonl is not an event") }
        compose.onNodeWithText("bad").assertExists()
        // Only the two good transcripts became imported sessions.
        assertEquals(setOf("one", "two"), standIn.server.sessions.filter { it.imported }.map { it.title }.toSet())
    }

    @Test
    fun deletesAPickedOneOnlyAfterItsConfirmation() {
        val doomed = transcript(standIn.folder, "old")
        transcript(standIn.folder, "keep")
        openTab("old")

        row("old").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete this session?").assertExists()
        // Only the Delete inside the dialog confirms; the first tap merely asks.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()

        compose.waitUntil(10_000) { !shown("old") }
        assertFalse(doomed.exists())
        compose.onNodeWithText("keep").assertExists()
    }

    @Test
    fun aLateListOfTheMachineLeftNeverReplacesTheChosenOnes() {
        val desk = Files.createTempDirectory("desk").toFile()
        standIn.server.setups += Machine(standIn.server, "desk", "Desk", desk, null)
        transcript(standIn.folder, "old")
        transcript(standIn.folder, "keep")
        transcript(desk, "deploy")
        openTab("old")
        // From here lab's listing is held 1.5 s, so the one fetched after the delete comes back
        // after Desk has been chosen.
        standIn.server.hold("GET", "/setups/lab/importable", 1_500)

        row("old").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Delete").performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Desk").performClick()
        compose.waitUntil(10_000) { shown("deploy") }
        // Outlasts the 1.5 s hold so the late lab list has arrived before the checks.
        Thread.sleep(2_500)
        compose.waitForIdle()
        // keep is only in lab's list, so seeing it would mean the late reply replaced Desk's.
        assertFalse(shown("keep"))
        compose.onNodeWithText("deploy").assertExists()
        desk.deleteRecursively()
    }
}
