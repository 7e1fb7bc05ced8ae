/*
 * Exercises the Files screen of a running session. Each test goes through inFiles, which seeds the
 * folder with notes.txt and a src directory, spawns a session on setup lab, launches MainActivity
 * at it and taps Files. The tests then act through the UI but check the folder on disk directly,
 * so a save or create is judged by what was written, not only by what the screen shows. waitFor
 * polls up to 10 s, since each listing and read goes through the server.
 */
package com.example.aiapp

import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * A setup's files, opened with a session's Files button in the running app, browsed, read, edited
 * and added to against the stand-in.
 */
@RunWith(AndroidJUnit4::class)
class FilesScreenTest {
    private val standIn = StandInRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val notes: File get() = File(standIn.folder, "notes.txt")

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens a session on the setup's folder, then its files, and runs [steps] there. */
    private fun inFiles(steps: () -> Unit) {
        // Rewritten before every test so each edit starts from the same two lines and the editor's
        // text can be matched exactly.
        notes.writeText("one\ntwo\n")
        File(standIn.folder, "src").mkdir()
        val agent = standIn.server.spawn(JSONObject().put("setup", "lab").put("provider", "claude").put("title", "Files"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        ActivityScenario.launch<MainActivity>(sessionIntent(app, agent.id)).use {
            // The Files button is awaited because the session screen first loads from the server.
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasContentDescription("Files")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithContentDescription("Files").performClick()
            waitFor("notes.txt")
            steps()
        }
    }

    private fun editNotes(newText: String) {
        compose.onNodeWithText("notes.txt").performClick()
        waitFor("two")
        compose.onNodeWithContentDescription("Edit").performClick()
        // The editor field is found by its whole current text, which also proves edit mode opened
        // on the file's contents.
        compose.onNode(hasSetTextAction() and hasText("one\ntwo\n")).performTextReplacement(newText)
    }

    @Test
    fun theFolderListsAndATextFileOpensIntoItsLines() = inFiles {
        compose.onNodeWithText("src").assertExists()
        compose.onNodeWithText("notes.txt").performClick()
        waitFor("one")
        compose.onNodeWithText("two").assertExists()
    }

    @Test
    fun aSavedEditReachesTheFile() = inFiles {
        editNotes("uno\ntwo\n")
        compose.onNodeWithContentDescription("Save").performClick()
        // Polls the file itself, since the save reaches disk through the server some time after
        // the click.
        compose.waitUntil(10_000) { notes.readText() == "uno\ntwo\n" }
        // Saved, it is shown again, read back from what was written.
        waitFor("uno")
    }

    @Test
    fun anEditOfAFileChangedBehindItAsksBeforeOverwriting() = inFiles {
        editNotes("mine\n")
        // Changing the file after the edit began makes the save meet a file that differs from the
        // one that was read.
        notes.writeText("theirs\n")
        compose.onNodeWithContentDescription("Save").performClick()
        waitFor("Overwrite the remote file, reload the remote copy, or cancel?")
        // Until Overwrite is chosen, the other writer's text must stay in place.
        assertEquals("theirs\n", notes.readText())
        compose.onNodeWithText("Overwrite").performClick()
        // Only after Overwrite does the edited text replace it.
        compose.waitUntil(10_000) { notes.readText() == "mine\n" }
    }

    @Test
    fun aNewFolderIsMadeInTheFolderShown() = inFiles {
        compose.onNodeWithContentDescription("New").performClick()
        compose.onNodeWithText("Name").performTextInput("made")
        // Folder is picked so the new entry is a directory rather than a file.
        compose.onNodeWithText("Folder").performClick()
        compose.onNodeWithText("Create").performClick()
        waitFor("made")
        // Checks the directory on disk, not just a row named made.
        assertTrue(File(standIn.folder, "made").isDirectory)
    }
}
