package com.example.aiapp

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * A setup's files, browsed, read, edited and added to through FilesScreen against the stand-in,
 * composed in the app's theme over MainActivity's content.
 */
@RunWith(AndroidJUnit4::class)
class FilesScreenTest {
    private val standIn = StandInRule(enrolled = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val notes: File get() = File(standIn.folder, "notes.txt")

    @Before
    fun start() {
        notes.writeText("one\ntwo\n")
        File(standIn.folder, "src").mkdir()
        compose.runOnUiThread {
            compose.activity.setContent {
                MaterialTheme(colorScheme = aiAppColors) {
                    FilesScreen(standIn.settings, FilesTarget("lab", "lab", "~"), onBack = {})
                }
            }
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openNotesForEditing(newText: String) {
        waitFor("notes.txt")
        compose.onNodeWithText("notes.txt").performClick()
        waitFor("two")
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(newText)
    }

    @Test
    fun theFolderListsAndATextFileOpensIntoItsLines() {
        waitFor("notes.txt")
        compose.onNodeWithText("src").assertExists()
        compose.onNodeWithText("notes.txt").performClick()
        waitFor("one")
        compose.onNodeWithText("two").assertExists()
    }

    @Test
    fun aSavedEditReachesTheFile() {
        openNotesForEditing("uno\ntwo\n")
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitUntil(10_000) { notes.readText() == "uno\ntwo\n" }
        // Saved, it is shown again, read back from what was written.
        waitFor("uno")
    }

    @Test
    fun anEditOfAFileChangedBehindItAsksBeforeOverwriting() {
        openNotesForEditing("mine\n")
        notes.writeText("theirs\n")
        compose.onNodeWithContentDescription("Save").performClick()
        waitFor("Overwrite the remote file, reload the remote copy, or cancel?")
        assertEquals("theirs\n", notes.readText())
        compose.onNodeWithText("Overwrite").performClick()
        compose.waitUntil(10_000) { notes.readText() == "mine\n" }
    }

    @Test
    fun aNewFolderIsMadeInTheFolderShown() {
        waitFor("notes.txt")
        compose.onNodeWithContentDescription("New").performClick()
        compose.onNodeWithText("Name").performTextInput("made")
        compose.onNodeWithText("Folder").performClick()
        compose.onNodeWithText("Create").performClick()
        waitFor("made")
        assertTrue(File(standIn.folder, "made").isDirectory)
    }
}
