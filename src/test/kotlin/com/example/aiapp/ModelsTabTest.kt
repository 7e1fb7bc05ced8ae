/*
 * Tests the Models tab against a server built on a temporary models folder and a repos folder. The
 * StandInRule block fills both before the server starts: one repository, acme/tiny-GGUF, holding a
 * 2 MB file also copied in as the one local model, a 3 MB file and an empty one. It records the
 * models folder in the lateinit field the tests check afterwards. Tests reach the repository
 * through search and its Files button, then download or delete, judging results by the list, the
 * disk and server.models.downloads.
 */
package com.example.aiapp

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.aiserver.AiServer

/** The Models tab against the stand-in, started enrolled through the real MainActivity. */
@RunWith(AndroidJUnit4::class)
class ModelsTabTest {
    /**
     * Set inside the StandInRule block, so it is valid only once that rule has run.
     */
    private lateinit var models: File

    /** One local model; one repository of three files: the local one, a new one, an empty one. */
    private val standIn = StandInRule { folder ->
        models = File(folder, "models")
        val repo = File(folder, "repos/acme/tiny-GGUF").apply { mkdirs() }
        File(repo, "repo.json").writeText("""{"downloads": 12, "likes": 3}""")
        // 2,000,000 and 3,000,000 bytes show in the list as 2 MB and 3 MB.
        File(repo, "tiny-q4.gguf").writeBytes(ByteArray(2_000_000))
        File(repo, "tiny-q8.gguf").writeBytes(ByteArray(3_000_000))
        File(repo, "zero.gguf").writeBytes(ByteArray(0))
        // Only tiny-q4 is local, so it is the one marked Downloaded while the other two offer
        // Download.
        File(repo, "tiny-q4.gguf").copyTo(File(models, "acme/tiny-GGUF/tiny-q4.gguf"))
        AiServer(modelsDir = models, reposDir = File(folder, "repos"))
    }
    private val server: AiServer get() = standIn.server

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun openModelsTab() {
        compose.onNodeWithText("Models").performClick()
    }

    /** Waits until a node with exactly [text] is in the list, scrolled into view. */
    private fun waitShown(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while no such node exists, so success means the row is
        // present and now in view.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Opens the tab, searches and opens the repository's files. */
    private fun openRepoFiles() {
        openModelsTab()
        waitShown("acme/tiny-GGUF · 2 MB")
        // Search matches the repository by tiny in its name.
        compose.onNodeWithText("Search HuggingFace GGUF models").performTextInput("tiny")
        compose.onNodeWithText("Search").performClick()
        waitShown("12 downloads · 3 likes")
        compose.onNodeWithText("Files").performClick()
        waitShown("zero.gguf")
    }

    /** Clicks Download on the [index]th file not here (by path: tiny-q8, zero). */
    private fun download(index: Int) {
        openRepoFiles()
        // The Download buttons belong to tiny-q8 then zero.gguf, so index 0 is the 3 MB file and 1
        // the empty one.
        compose.onAllNodesWithText("Download")[index].performClick()
    }

    @Test
    fun searchListsTheRepositoryAndItsFilesMarkingTheOneHere() {
        openRepoFiles()
        compose.onNodeWithText("Hide").assertExists()
        // One file already here, two still to fetch.
        assertEquals(1, compose.onAllNodesWithText("Downloaded").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("Download").fetchSemanticsNodes().size)
    }

    @Test
    fun aLateFileListNeverShowsUnderTheRepositoryOpenedAfterIt() {
        val other = File(standIn.folder, "repos/acme/other-GGUF").apply { mkdirs() }
        File(other, "repo.json").writeText("""{"downloads": 5, "likes": 1}""")
        File(other, "other-q4.gguf").writeBytes(ByteArray(1_000))
        // Holds tiny-GGUF's file list 1.5 s so it answers after other-GGUF's, which is opened
        // second.
        server.hold("GET", "/models/files?repo=acme%2Ftiny-GGUF", 1_500)
        openModelsTab()
        waitShown("acme/tiny-GGUF · 2 MB")
        compose.onNodeWithText("Search HuggingFace GGUF models").performTextInput("GGUF")
        compose.onNodeWithText("Search").performClick()
        waitShown("5 downloads · 1 likes")
        compose.onAllNodesWithText("Files")[0].performClick()
        // The first Files button opened tiny-GGUF; the one left with that text is other-GGUF's.
        compose.onNodeWithText("Files").performClick()
        waitShown("other-q4.gguf")
        // Outlasts the hold so the late tiny-GGUF list has arrived before the check.
        Thread.sleep(2_500)
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("zero.gguf").fetchSemanticsNodes().size)
        compose.onNodeWithText("other-q4.gguf").assertExists()
    }

    @Test
    fun aFinishedDownloadShowsAmongTheLocalModels() {
        download(0)
        // Waits for a local row of 3 MB, the size of tiny-q8.
        waitShown("acme/tiny-GGUF · 3 MB")
        assertEquals(3_000_000L, File(models, "acme/tiny-GGUF/tiny-q8.gguf").length())
        // A finished download leaves nothing in the server's download list.
        assertTrue(server.models.downloads.isEmpty())
    }

    @Test
    fun aCancelledDownloadStopsAndLeavesNoModel() {
        // Five-second steps keep the download running long enough to cancel it.
        server.stepMs = 5_000
        download(0)
        waitShown("Cancel")
        compose.onNodeWithText("Cancel").performClick()
        waitGone("Cancel")
        assertTrue(server.models.downloads.isEmpty())
        // The cancelled file must not be left behind in the models folder.
        assertFalse(File(models, "acme/tiny-GGUF/tiny-q8.gguf").exists())
    }

    @Test
    fun deleteRemovesALocalModel() {
        openModelsTab()
        waitShown("acme/tiny-GGUF · 2 MB")
        compose.onNodeWithText("Delete").performClick()
        // Deleting the only local model leaves the empty-list message.
        waitShown("No models downloaded yet.")
        assertFalse(File(models, "acme/tiny-GGUF/tiny-q4.gguf").exists())
    }

    @Test
    fun aFailingDownloadShowsItsError() {
        download(1)
        // zero.gguf has no bytes, so its download fails with this message and the row shows
        // failed.
        waitShown("The repository sent no data for zero.gguf")
        compose.onNodeWithText("failed").assertExists()
    }
}
