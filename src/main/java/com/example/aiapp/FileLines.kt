package com.example.aiapp

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import kotlin.math.max
import kotlin.math.min

/**
 * A file cut into lines once, for the viewer to lay out lazily. Highlighting is precomputed
 * per line from the file's token spans. [columns] is the widest line measured in columns
 * (tabs expanded).
 */
class FileLines private constructor(
    val lines: List<String>,
    private val spans: List<List<Span>>,
    val columns: Int,
) {
    val size: Int get() = lines.size

    /** Line [index] as read-only display text with its highlight applied. */
    fun line(index: Int): AnnotatedString {
        val body = lines[index]
        val lineSpans = spans[index]
        if (lineSpans.isEmpty()) return AnnotatedString(body)
        val palette = catppuccinSyntax()
        return buildAnnotatedString {
            append(body)
            lineSpans.forEach { addStyle(SpanStyle(color = palette.of(it.kind)), it.start, it.end) }
        }
    }

    companion object {
        fun of(text: String, language: Language?): FileLines = DebugStats.timed("file scanned and cut into lines") {
            // A trailing newline ends the last line instead of opening an empty one.
            val stripped = text.removeSuffix("\n")
            val lines = stripped.split('\n')
            val spans = language
                ?.let { spansOf(stripped, it) }
                ?: emptyList()
            // split always returns at least one line, even for empty text, so maxOf never sees an
            // empty list.
            FileLines(lines, bucket(lines, spans), lines.maxOf(::columnsOf))
        }

        /** Breadth measured the way the viewport lays tabs out. */
        private fun columnsOf(line: String): Int = line.sumOf { if (it == '\t') 8 else 1 }

        /**
         * Distributes spans (by absolute offsets, ascending) into per-line lists
         * of line-relative spans. Both sides ascend, so a single hopping cursor suffices.
         */
        private fun bucket(lines: List<String>, spans: List<Span>): List<List<Span>> {
            val result = ArrayList<List<Span>>(lines.size)
            var offset = 0
            var cursor = 0
            for (line in lines) {
                val end = offset + line.length
                // Spans ending at or before this line's start are done for good; offsets ascend,
                // so the cursor never moves back.
                while (cursor < spans.size && spans[cursor].end <= offset) cursor++
                var scan = cursor
                var inLine: ArrayList<Span>? = null  // allocated only for lines that have spans
                // scan leaves cursor in place, so a span running past this line is clipped again
                // for the next one.
                while (scan < spans.size && spans[scan].start < end) {
                    val span = spans[scan]
                    // Clip to the line and rebase: span 5..12 on a line covering offsets 8..10
                    // becomes 0..2.
                    val from = max(span.start, offset) - offset
                    val until = min(span.end, end) - offset
                    // Drops empty pieces, such as a zero-length span.
                    if (until > from) (inLine ?: ArrayList<Span>().also { inLine = it })
                        .add(Span(from, until, span.kind))
                    scan++
                }
                result += inLine ?: emptyList()
                offset = end + 1  // +1: the '\n' separating this line from the next
            }
            return result
        }
    }
}
