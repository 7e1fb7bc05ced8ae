package com.example.aiapp

import androidx.compose.ui.text.AnnotatedString
import com.mikepenz.markdown.model.State
import com.mikepenz.markdown.model.parseMarkdown
import java.util.concurrent.ConcurrentHashMap

/**
 * Every parse and highlight the transcript needs, computed once and shared.
 *
 * Both results depend on the text alone, so one store holds them for the
 * whole list rather than every row re-deriving its own.
 *
 * [warm] does that work ahead of the rows asking. It never changes what is
 * shown: an entry it has not reached is derived when a row wants it, making
 * warming an optimisation rather than a precondition.
 */
class ParsedReplies {
    /**
     * Filled only by [warm]. [of] reads it but does not store its own parses, so a text [warm] has
     * not reached is parsed again on each call.
     */
    private val parsed = ConcurrentHashMap<String, State>()
    private val pieces = ConcurrentHashMap<String, List<Piece>>()
    private val parts = ConcurrentHashMap<String, List<MessagePart>>()
    private val chunks = ConcurrentHashMap<String, List<String>>()
    private val highlights = ConcurrentHashMap<String, AnnotatedString>()
    /**
     * Kept apart from [chunks], so a cached split does not by itself count as ready.
     */
    private val ready = ConcurrentHashMap.newKeySet<String>()

    /** The reply's markdown cut into pieces. */
    fun piecesOf(text: String): List<Piece> =
        pieces.computeIfAbsent(text) { DebugStats.timed("markdown cut into pieces") { pieces(of(it)) } }

    /** A user message cut into slices. */
    fun chunksOf(text: String): List<String> =
        chunks.computeIfAbsent(text) { DebugStats.timed("user message cut into slices") { userChunks(it) } }

    /** Whether [text] has been marked ready by [markSplitReady]. */
    fun splitReady(text: String): Boolean = text in ready

    fun markSplitReady(text: String) {
        ready.add(text)
    }

    /** The message cut into parts. */
    fun partsOf(text: String): List<MessagePart> =
        parts.computeIfAbsent(text) { DebugStats.timed("message cut into parts") { messageParts(it) } }

    /** [code] highlighted for [language]; plain text when there is no language. */
    fun highlighted(code: String, language: Language?): AnnotatedString =
        if (language == null) AnnotatedString(code)
        else highlights.computeIfAbsent("$language\n$code") { highlight(code, language) }

    /** The parsed form of [text], derived when warming has not got there yet. */
    fun of(text: String): State =
        parsed[text]?.also { DebugStats.count("markdown ready") }
            ?: DebugStats.timed("markdown parsed while composing") { parseMarkdown(text) }

    /** Parses [texts] and highlights their code fences ahead of the rows asking for them. */
    suspend fun warm(texts: List<String>) {
        for (text in texts) {
            // computeIfAbsent runs the parse at most once per text, even when two warms overlap.
            val state = parsed.computeIfAbsent(text) {
                DebugStats.timed("markdown warmed") { parseMarkdown(it) }
            }
            // Goes through [highlighted], so warmed fences land under the same keys the rows read.
            // Fences without a language are not stored.
            for (code in fences(state)) highlighted(code.first, code.second)
        }
    }

    /**
     * Clears [ready] together with the results, so no text stays marked ready once its cached work
     * is gone.
     */
    fun clear() {
        parsed.clear()
        pieces.clear()
        parts.clear()
        chunks.clear()
        highlights.clear()
        ready.clear()
    }
}
