/*
 * Builds syntax-colored text: highlight times the span computation, then paints each span's range
 * with the palette color for its kind, while scan and the word-character tests give the
 * character-level rules for finding spans.
 */
package com.example.aiapp

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

private const val MARKS = "()={}<>-+[]|&"
private const val PUNCTUATION = ",.:;"

fun highlight(code: String, language: Language?): AnnotatedString {
    // With no language, the text is returned with no styling and no spans are computed.
    if (language == null) return AnnotatedString(code)
    val spans = DebugStats.timed("code highlighted") { spansOf(code, language) }
    val palette = catppuccinSyntax()
    return buildAnnotatedString {
        append(code)
        for (span in spans) {
            addStyle(SpanStyle(color = palette.of(span.kind)), span.start, span.end)
        }
    }
}

fun scan(code: String, rules: Rules): List<Span> = Scanner(code, rules).run()

/**
 * A null character is never a word start, and digits may continue a word but not begin one.
 */
fun isWordStart(c: Char?) = c != null && (c.isLetter() || c == '_')

fun isWordPart(c: Char) = c.isLetterOrDigit() || c == '_'
