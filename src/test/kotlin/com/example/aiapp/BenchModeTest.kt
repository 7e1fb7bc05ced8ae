/*
 * Drives MainActivity launched with EXTRA_BENCH under Robolectric and checks what the bench build
 * shows and produces. A rule ordered before the activity rule resets BenchFixture to its backlog,
 * so every test's activity starts on the same transcript. The tests wait for the attached-image
 * nodes to know the transcript has rendered. They then start a benchmark from the session settings
 * and read its report off the clipboard, or check that the fixture network refuses an https host
 * it does not serve.
 */
package com.example.aiapp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The bench: MainActivity started with the bench extra, on the fixture network and transcript. */
@RunWith(AndroidJUnit4::class)
class BenchModeTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The fixture lives as long as the JVM, so each test starts from the backlog, before the activity. */
    @get:Rule(order = 0)
    val backlog = object : ExternalResource() {
        // Order 0 wraps order 1, so this reset runs before the activity is launched; resetting
        // later would leave the new activity reading whatever state the previous test in this JVM
        // left.
        override fun before() = BenchFixture.resetToBacklog(context)
    }

    /**
     * The activity getter takes the MainActivity instance out of the scenario's onActivity
     * callback; the !! holds because onActivity runs its block before returning.
     */
    @get:Rule(order = 1)
    val compose = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra(EXTRA_BENCH, true)
        )
    ) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    /**
     * Counting nodes with this description is how the tests tell that the fixture transcript has
     * rendered.
     */
    private val image = hasContentDescription("Attached image, tap to view full screen")

    /** A screen tall enough for the whole last turn above the running one. */
    @Test
    @Config(qualifiers = "h800dp")
    fun theBenchShowsTheFixtureTranscriptAndItsImages() {
        // Waits up to 10 s for both images of the last turn, which the h800dp qualifier gives room
        // for.
        compose.waitUntil(10_000) { compose.onAllNodes(image).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Those are the two bench pictures.").assertExists()
    }

    @Test
    fun theBenchmarkRunCopiesItsReport() {
        compose.waitUntil(10_000) { compose.onAllNodes(image).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Session settings").performClick()
        // performScrollTo brings Run benchmark into view first, so the click reaches it even when
        // it sits below the visible part.
        compose.onNodeWithText("Run benchmark").performScrollTo().performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // The report is copied only when the run ends, so this wait allows 60 s against the 10 s
        // used for rendering.
        compose.waitUntil(60_000) { clipboard.primaryClip != null }
        val report = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The bench line must read exactly 6 cycles of 24 swipes and all 400 of 400 events
        // streamed; the report is the failure message, so a mismatch shows what came instead.
        assertTrue(report, report.contains("bench:\n  scroll: 6 cycles (24 swipes), streamed 400/400 fixture events\n"))
        assertTrue(report, report.contains("frames:\n") && report.contains("\n  measure: the whole transcript: "))
        // The streamed reply ends the transcript, at the bottom where the run left the list.
        val lastWords = compose.onAllNodesWithText("That is the whole summary.", substring = true)
        compose.waitUntil(10_000) { lastWords.fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anyOtherHttpsHostHasNoRoute() {
        // The IOException is expected from openConnection itself, before any connect or request is
        // made.
        val error = assertThrows(IOException::class.java) { URL("https://127.0.0.1:8443/sessions").openConnection() }
        assertEquals(
            "bench build's fixture network has no route to https host 127.0.0.1 -- only bench.fixture.invalid is served",
            error.message,
        )
    }
}
