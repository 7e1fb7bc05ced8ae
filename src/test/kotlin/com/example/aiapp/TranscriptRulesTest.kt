/*
 * Unit tests of the helpers the transcript rests on, run on frames built by hand. Parsed frames
 * are folded into transcript items and then grouped into rows. Other tests cover how SessionCache
 * pages its stored frames and where markdown and ANSI spans fall. All frames share one timestamp,
 * so only seq and type tell them apart.
 */
package com.example.aiapp

import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the transcript rests on: events, tool-run folding, the page cache, markdown and ANSI. */
@RunWith(AndroidJUnit4::class)
class TranscriptRulesTest {
    /**
     * The extra fields are spliced after "ts" as raw text, so each fields string must begin with a
     * comma.
     */
    private fun frame(seq: Long, type: String, fields: String = "") =
        """{"type":"$type","seq":$seq,"ts":1.5$fields}"""

    @Test
    fun parseSeqEventReadsFramesAndRefusesBrokenOnes() {
        // The input object comes back as its JSON text, not as a parsed object.
        val tool = parseSeqEvent(frame(4, "toolStart", ""","id":"t1","tool":"Bash","input":{"command":"ls"}"""))
        assertEquals(4L, tool.seq)
        assertEquals(SessionEvent.ToolStart("t1", "Bash", """{"command":"ls"}"""), tool.event)
        assertTrue(parseSeqEvent(frame(5, "somethingNew")).event is SessionEvent.Unknown)
        // An unknown type parses as Unknown, but a toolEnd without its output throws a
        // JSONException.
        assertTrue(runCatching { parseSeqEvent(frame(6, "toolEnd", ""","id":"t1"""")) }.exceptionOrNull() is JSONException)
    }

    @Test
    fun toolRunsOfOneTurnFoldIntoOneGroup() {
        val events = listOf(
            frame(1, "userMessage", ""","text":"hi","id":"m1","attachments":[]"""),
            frame(2, "toolStart", ""","id":"a","tool":"Bash","input":{}"""),
            frame(3, "toolEnd", ""","id":"a","output":"one""""),
            frame(4, "toolStart", ""","id":"b","tool":"Read","input":{}"""),
            frame(5, "assistantText", ""","delta":"done""""),
            frame(6, "toolStart", ""","id":"c","tool":"Bash","input":{}"""),
        ).map(::parseSeqEvent)
        // Trace: the user message is a Single row, and runs a and b form one Tools row, with a
        // carrying output "one". The assistant text splits the turn into a Single row, and c,
        // standing alone after it, stays a Single row.
        val rows = groupToolRuns(events.fold(emptyList<TranscriptItem>()) { items, e -> foldEvent(items, e) })
        assertEquals(listOf("Single", "Tools", "Single", "Single"), rows.map { it::class.simpleName })
        assertEquals(listOf("a", "b"), (rows[1] as TranscriptRow.Tools).calls.map { it.id })
        assertEquals("one", (rows[1] as TranscriptRow.Tools).calls[0].output)
    }

    @Test
    fun theSessionCacheServesPagesOnlyInsideItsRun() {
        val cache = SessionCache(Files.createTempDirectory("cache").toFile()) {}
        // Ten frames with seq 1 to 10; flush follows, so the reads below see them.
        for (seq in 1L..10L) cache.append(frame(seq, "status", ""","state":"idle""""), seq)
        cache.flush()
        assertEquals(10L, cache.tail()?.seq)
        assertEquals(listOf(8L, 9L, 10L), cache.newest(3).map { parseSeqEvent(it).seq })
        // page(8, 3, false) returns the three events just below seq 8, oldest first: 5, 6, 7.
        assertEquals(listOf(5L, 6L, 7L), cache.page(8, 3, false)?.map { parseSeqEvent(it).seq })
        // Nothing is older than the first cached event, and past the cached run the server is asked.
        assertNull(cache.page(1, 3, false))
        // Seq 20 lies past the cached tail of 10, so there is no page to return.
        assertNull(cache.page(20, 3, false))
        cache.purge()
        assertNull(cache.tail())
    }

    @Test
    fun theMarkdownScannerMarksHeadingsFencesAndCode() {
        // One heading, one list item with inline code, and a fenced block labelled kotlin.
        val text = "# Title\n- item `x`\n```kotlin\nval a = 1\n```\n"
        val spans = scanMarkdown(text).map { text.substring(it.start, it.end) to it.kind }
        assertTrue(("# Title" to Kind.KEYWORD) in spans)
        assertTrue(("-" to Kind.MARK) in spans)
        assertTrue(("`x`" to Kind.STRING) in spans)
        assertTrue(("kotlin" to Kind.METADATA) in spans)
    }

    @Test
    fun ansiColoursBecomeSpansAndTheCodesGo() {
        // Sixteen grey palette entries, each distinct, so a span's colour shows which index was
        // picked.
        val palette = AnsiPalette(List(16) { Color(it, it, it) }, Color.White, Color.Black)
        // Code 31 selects palette entry 1. In the 256-colour code 196, 196 - 16 = 180 gives cube
        // red 180 / 36 = 5 with green and blue 0, so Color(255, 0, 0). Code 0 resets, so "b " has
        // no span.
        val styled = ansiStyled("a\u001B[31mred\u001B[0mb \u001B[38;5;196mhot\u001B[0m", palette)
        assertEquals("aredb hot", styled.text)
        val colours = styled.spanStyles.map { styled.text.substring(it.start, it.end) to it.item.color }
        assertEquals(listOf("red" to palette.colours[1], "hot" to Color(255, 0, 0)), colours)
    }
}
