package com.example.aiapp

/**
 * Finds the comments, strings, keywords, numbers, attributes and punctuation of a piece of code,
 * following a language's [Rules].
 *
 * It is not a parser. It does not know what a function or a scope is, only where those regions are.
 */
internal class Scanner(private val code: String, private val rules: Rules) {
    private var at = 0
    private val spans = mutableListOf<Span>()

    fun run(): List<Span> {
        while (at < code.length) {
            when {
                // Order matters. Raw strings come before words so `r"` is not read as the
                // identifier `r`. Lifetimes come before strings so a Rust `'` never opens a quote.
                blockComment() -> Unit
                lineComment() -> Unit
                rawString() -> Unit
                characterOrLifetime() -> Unit
                string() -> Unit
                attribute() -> Unit
                number() -> Unit
                word() -> Unit
                singleCharacter() -> Unit
                else -> at++
            }
        }
        // The cursor only moves forward, so spans come out in order and never overlap.
        return spans
    }

    private fun emit(from: Int, kind: Kind) {
        // Zero-length ranges are dropped.
        if (at > from) spans += Span(from, at, kind)
    }

    private fun starts(token: String) = code.startsWith(token, at)

    /**
     * A comment token glued to a preceding word, as in `a#b`, is not a comment.
     */
    private fun atWordStart() =
        at == 0 || code[at - 1].isWhitespace() || code[at - 1] in ";|&("

    private fun atLineStart(): Boolean {
        var i = at - 1
        while (i >= 0 && code[i] != '\n') {
            if (!code[i].isWhitespace()) return false
            i -= 1
        }
        return true
    }

    private fun toEndOfLine() {
        while (at < code.length && code[at] != '\n') at++
    }

    /** Moves past the `]` matching the `[` the cursor is resting on, allowing for nesting. */
    private fun toMatchingBracket() {
        // An unmatched `[` runs to the end of the text.
        var depth = 0
        while (at < code.length) {
            when (code[at]) {
                '[' -> depth += 1
                ']' -> depth -= 1
            }
            at += 1
            if (depth == 0) break
        }
    }

    private fun blockComment(): Boolean {
        val rule = rules.blockComment ?: return false
        if (!starts(rule.open)) return false
        val from = at
        at += rule.open.length
        // Nested comments count their depth, so the first close does not end the outer comment.
        var depth = 1
        // An unclosed comment runs to the end of the text.
        while (at < code.length && depth > 0) {
            when {
                // A close is tested before an open, so a token that could be either ends a level.
                starts(rule.close) -> {
                    depth -= 1
                    at += rule.close.length
                }
                rule.nests && starts(rule.open) -> {
                    depth += 1
                    at += rule.open.length
                }
                else -> at++
            }
        }
        emit(from, Kind.COMMENT)
        return true
    }

    private fun lineComment(): Boolean {
        rules.lineComments.find(::starts) ?: return false
        if (rules.lineCommentsAtWordStart && !atWordStart()) return false
        val from = at
        // The comment stops before the newline.
        toEndOfLine()
        emit(from, Kind.COMMENT)
        return true
    }

    private fun rawString(): Boolean {
        if (!rules.rawStrings) return false
        var i = at
        if (code.getOrNull(i) == 'b') i += 1
        if (code.getOrNull(i) != 'r') return false
        i += 1
        var hashes = 0
        while (code.getOrNull(i) == '#') {
            i += 1
            hashes += 1
        }
        // `r` is an ordinary identifier when no string follows it.
        if (code.getOrNull(i) != '"') return false
        val from = at
        val close = "\"" + "#".repeat(hashes)
        // Only a quote followed by the same number of hashes closes. In `r#"a"b"#`, the inner `"`
        // does not.
        val end = code.indexOf(close, i + 1)
        // An unclosed raw string runs to the end of the text.
        at = if (end < 0) code.length else end + close.length
        emit(from, Kind.STRING)
        return true
    }

    private fun characterOrLifetime(): Boolean {
        if (!rules.lifetimes || code[at] != '\'') return false
        val next = code.getOrNull(at + 1) ?: return false
        // `'a'` and `'\n'` are characters. `'a` followed by anything but a tick is a lifetime.
        val isCharacter = next == '\\' || code.getOrNull(at + 2) == '\''
        if (!isCharacter) {
            // A lifetime. It has no closing tick, so treating it as the opening of a string would
            // colour everything up to the next `'` in the file.
            at += 1
            return true
        }
        quoted(Quote("'", "'", escapes = true))
        return true
    }

    private fun string(): Boolean {
        // The longest opener that matches here wins; on a tie, the first one listed.
        val quote = rules.quotes
            .filter { starts(it.open) && it.open.isNotEmpty() }
            .maxByOrNull { it.open.length } ?: return false
        quoted(quote)
        return true
    }

    private fun quoted(quote: Quote) {
        val from = at
        at += quote.open.length
        while (at < code.length) {
            when {
                // A backslash skips the next character, so `\"` does not close. A trailing
                // backslash at the very end is not skipped.
                quote.escapes && code[at] == '\\' && at + 1 < code.length -> at += 2
                starts(quote.close) -> {
                    at += quote.close.length
                    break
                }
                else -> at++
            }
        }
        // An unclosed string runs to the end of the text, never past it.
        at = at.coerceAtMost(code.length)
        emit(from, Kind.STRING)
    }

    private fun attribute(): Boolean {
        val from = at
        when (rules.attributes) {
            Attributes.NONE -> return false
            Attributes.HASH_LINE -> {
                if (code[at] != '#' || !atLineStart()) return false
                toEndOfLine()
            }
            Attributes.HASH_BRACKET -> {
                if (code[at] != '#') return false
                // Accepts both `#[` and `#![`.
                val open = if (code.getOrNull(at + 1) == '!') at + 2 else at + 1
                if (code.getOrNull(open) != '[') return false
                at = open
                toMatchingBracket()
            }
            Attributes.AT_WORD -> {
                if (code[at] != '@' || !isWordStart(code.getOrNull(at + 1))) return false
                at += 1
                while (at < code.length && isWordPart(code[at])) at++
            }
            Attributes.LINE_BRACKET -> {
                if (code[at] != '[' || !atLineStart()) return false
                toMatchingBracket()
            }
        }
        emit(from, Kind.METADATA)
        return true
    }

    private fun number(): Boolean {
        if (!code[at].isDigit()) return false
        val from = at
        // Letters, digits, underscores and dots after a leading digit all belong to the number:
        // `0xff_ff.u32` is one token.
        while (at < code.length && (code[at].isLetterOrDigit() || code[at] == '_' || code[at] == '.')) at++
        emit(from, Kind.LITERAL)
        return true
    }

    private fun word(): Boolean {
        if (!isWordStart(code[at])) return false
        val from = at
        while (at < code.length && isWordPart(code[at])) at++
        if (code.substring(from, at) in rules.keywords) emit(from, Kind.KEYWORD)
        return true
    }

    private fun singleCharacter(): Boolean {
        val kind = when (code[at]) {
            in MARKS -> Kind.MARK
            in PUNCTUATION -> Kind.PUNCTUATION
            else -> return false
        }
        // The span covers exactly the one character, because `from` is the old cursor.
        emit(at++, kind)
        return true
    }

    private companion object {
        const val MARKS = "()={}<>-+[]|&"
        const val PUNCTUATION = ",.:;"
    }
}
