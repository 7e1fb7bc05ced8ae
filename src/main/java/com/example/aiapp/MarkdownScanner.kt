/*
 * Highlights markdown by walking the text one line at a time in run, which sends each line to
 * fence handling, to the table checks or to block structure. Block handlers then pass what is left
 * of the line to inline. Inline looks at the current character and hands off to the code span,
 * link, autolink, emphasis and bare-URL recognisers. Each recogniser returns the index where
 * scanning resumes and reports its ranges through emit, which appends to the shared spans list or
 * grows its last entry.
 */
package com.example.aiapp

/**
 * Scans markdown line by line into highlight spans. Fenced code blocks are
 * tracked across lines, and so is whether the previous line was a table row.
 */
internal class MarkdownScanner(private val code: String) {

    /**
     * Filled in scan order and returned as is by run, which never clears it, so a second run on
     * the same scanner adds every span again.
     */
    private val spans = ArrayList<Span>()

    fun run(): List<Span> {
        var inFence = false
        var fenceMark: String? = null
        var pipesOpen = false
        var lineStart = 0
        while (true) {
            val end = lineEnd(lineStart)
            if (inFence) {
                // Every line inside a fence, the closing line included, is one STRING span; the
                // newline between lines is never covered, so consecutive lines do not merge.
                emit(lineStart, end, Kind.STRING)
                if (closesFence(lineStart, end, fenceMark!!)) {
                    inFence = false
                    fenceMark = null
                }
            } else {
                fenceMark = opensFence(lineStart, end)
                if (fenceMark != null) {
                    inFence = true
                    // A fence ends any table in progress, and lines inside the block never touch
                    // pipesOpen, so it is still false after the closing line.
                    pipesOpen = false
                } else {
                    pipesOpen = row(lineStart, end, pipesOpen)
                }
            }
            // Text ending in a newline gets one more empty line, and empty code is scanned as one
            // empty line; both emit nothing because emit drops empty ranges.
            if (end == code.length) break
            lineStart = end + 1
        }
        return spans
    }

    private fun lineEnd(at: Int): Int =
        code.indexOf('\n', at).let { if (it < 0) code.length else it }

    private fun row(start: Int, end: Int, pipesOpen: Boolean): Boolean {
        if (tableDelimiter(start, end)) {
            emit(indented(start, end), end, Kind.MARK)
            return true
        }
        // Looks one line ahead, so 'a | b' above '|---|---|' is taken as a header row before the
        // delimiter itself is reached.
        val heads = end < code.length && tableDelimiter(end + 1, lineEnd(end + 1))
        if ((pipesOpen || heads) && hasPipe(start, end)) {
            tableRow(start, end)
            return true
        }
        structure(start, end)
        return false
    }

    /** `|---|:-:|`, the delimiter row under a table header. */
    private fun tableDelimiter(start: Int, end: Int): Boolean {
        var sawDash = false
        var sawBar = false
        for (i in indented(start, end) until end) when (code[i]) {
            '-' -> sawDash = true
            '|' -> sawBar = true
            ':', ' ', '\t' -> {}
            else -> return false
        }
        // Both are required, so a bare '---' is left for thematicBreak and a blank line is never a
        // delimiter.
        return sawDash && sawBar
    }

    /**
     * A backslash skips the next character, so an escaped bar never counts.
     */
    private fun hasPipe(start: Int, end: Int): Boolean {
        var i = start
        while (i < end) {
            when (code[i]) {
                '|' -> return true
                '\\' -> i++
            }
            i++
        }
        return false
    }

    /**
     * Each cell goes through inline and each unescaped bar becomes a one-character MARK; emit
     * merges touching bars, so '||' ends up as one span.
     */
    private fun tableRow(start: Int, end: Int) {
        var from = indented(start, end)
        var i = from
        while (i < end) {
            when (code[i]) {
                '|' -> {
                    inline(from, i)
                    from = i + 1
                    emit(i, from, Kind.MARK)
                    i = from
                    continue
                }
                '\\' -> i++
            }
            i++
        }
        inline(from, end)
    }

    /** Extends the previous span when it has the same kind and ends where this one starts. */
    private fun emit(start: Int, end: Int, kind: Kind) {
        // Callers may pass empty ranges, such as a fence with no info string, without checking
        // first.
        if (end <= start) return
        val last = spans.lastOrNull()
        if (last != null && last.kind == kind && last.end == start)
            spans[spans.lastIndex] = Span(last.start, end, kind)
        else
            spans += Span(start, end, kind)
    }

    private fun indented(start: Int, end: Int): Int {
        var i = start
        while (i < end && (code[i] == ' ' || code[i] == '\t')) i++
        return i
    }

    /**
     * Returns the range of three or more identical backticks or tildes after the indentation, or
     * null; what follows the run is not checked here.
     */
    private fun fenceRun(start: Int, end: Int): IntRange? {
        val open = indented(start, end)
        if (open == end || code[open] != '`' && code[open] != '~') return null
        val ch = code[open]
        var at = open
        while (at < end && code[at] == ch) at++
        return if (at - open >= 3) open until at else null
    }

    private fun opensFence(start: Int, end: Int): String? {
        val run = fenceRun(start, end) ?: return null
        val mark = code.substring(run)
        // The rest of the opening line (language and the like) is metadata.
        emit(run.first, run.last + 1, Kind.STRING)
        emit(indented(run.last + 1, end), end, Kind.METADATA)
        return mark
    }

    private fun closesFence(start: Int, end: Int, mark: String): Boolean {
        val run = fenceRun(start, end) ?: return false
        // Closes only on the same character, a run at least as long as the opening one, and
        // nothing but spaces or tabs after it: after '````', a line of '```' stays inside the
        // block while '`````' closes it.
        return code[run.first] == mark[0] && run.last + 1 - run.first >= mark.length
            && indented(run.last + 1, end) == end
    }

    private fun structure(start: Int, end: Int) {
        var at = indented(start, end)
        while (at < end && code[at] == '>') {
            emit(at, at + 1, Kind.MARK)
            at = indented(at + 1, end)
        }
        // A line such as '* * *' is tested as a thematic break before bullet could take its first
        // '*' as a list marker.
        if (at == end || heading(at, end) || thematicBreak(at, end)) return
        inline(bullet(at, end), end)
    }

    private fun heading(start: Int, end: Int): Boolean {
        var level = start
        // One to six '#' followed by a space, tab or the line end make the whole line a KEYWORD;
        // '#######' and '#tag' fall through to list and inline scanning.
        while (level < end && code[level] == '#') level++
        if (level - start !in 1..6 || level < end && code[level] != ' ' && code[level] != '\t')
            return false
        emit(start, end, Kind.KEYWORD)
        return true
    }

    private fun thematicBreak(start: Int, end: Int): Boolean {
        // A line of `=` (setext underline) needs one marker; the others need three.
        val rule = code[start]
        if (rule !in RULE_MARKERS) return false
        var count = 0
        // Every non-whitespace character must equal the first, so '- - -' counts 3 and matches,
        // while a lone '-' counts 1 and is left for bullet.
        for (i in start until end) when (code[i]) {
            rule -> count++
            else -> if (!code[i].isWhitespace()) return false
        }
        if (count < if (rule == '=') 1 else 3) return false
        emit(start, end, Kind.MARK)
        return true
    }

    private fun bullet(start: Int, end: Int): Int {
        // `-`, `*` and `+` are bullets only when a space or the line end follows.
        if (code[start] in BULLETS && spaceOrEnd(start + 1, end)) {
            emit(start, start + 1, Kind.MARK)
            return indented(start + 1, end)
        }
        // '12. item' emits '12.' as MARK and returns the index of 'item'; with no marker the start
        // comes back unchanged.
        var digits = start
        while (digits < end && code[digits].isDigit()) digits++
        val after = code.getOrNull(digits)
        if (digits > start && (after == '.' || after == ')') && spaceOrEnd(digits + 1, end)) {
            emit(start, digits + 1, Kind.MARK)
            return indented(digits + 1, end)
        }
        return start
    }

    private fun spaceOrEnd(at: Int, end: Int) =
        at >= end || code[at] == ' ' || code[at] == '\t'

    private fun inline(start: Int, end: Int) {
        var i = start
        while (i < end) {
            // Every branch returns an index past i, so the loop always ends; an escape skips the
            // backslash and the escaped character without emitting them.
            val next = when (code[i]) {
                '\\' -> i + 2
                '`' -> codeSpan(i, end)
                '[' -> link(i, i, end)
                '!' -> if (code.getOrNull(i + 1) == '[') link(i, i + 1, end) else i + 1
                '<' -> autolink(i, end)
                in EMPHASIS -> emphasis(i, end)
                else -> url(i, end) ?: i + 1
            }
            i = next
        }
    }

    /** A run of N backticks closes on a run of exactly N. */
    private fun codeSpan(start: Int, end: Int): Int {
        // Runs of other widths are skipped whole: '``a`b``' opens with width 2, passes the single
        // tick and closes on the final pair. With no closer, only the opening run is skipped.
        var ticks = start
        while (ticks < end && code[ticks] == '`') ticks++
        val width = ticks - start
        var from = ticks
        while (from < end) {
            if (code[from] != '`') { from++; continue }
            var to = from
            while (to < end && code[to] == '`') to++
            if (to - from == width) {
                emit(start, to, Kind.STRING)
                return to
            }
            from = to
        }
        return ticks
    }

    private fun link(start: Int, opener: Int, end: Int): Int {
        // Depth counts brackets from the opener, so '[a [b] c](x)' finds the outer ']'.
        var depth = 0
        var close = opener
        loop@ while (close < end) {
            when (code[close]) {
                '\\' -> close++
                '[' -> depth++
                ']' -> if (--depth == 0) break@loop
            }
            close++
        }
        if (close >= end || code.getOrNull(close + 1) != '(') return start + 1
        // The destination ends at the first `)`, which has to be on this line.
        val closeParen = code.indexOf(')', close + 1)
        if (closeParen < 0 || closeParen >= end) return start + 1
        // '[' or '![' and ']' become MARK, the label is scanned again by inline, and
        // '(destination)' becomes METADATA.
        emit(start, opener + 1, Kind.MARK)
        inline(opener + 1, close)
        emit(close, close + 1, Kind.MARK)
        emit(close + 1, closeParen + 1, Kind.METADATA)
        return closeParen + 1
    }

    /** Needs a `:` or `@` before the `>`; without one it is taken for a tag. */
    private fun autolink(start: Int, end: Int): Int {
        var schemed = false
        var cut = start + 1
        while (cut < end) {
            when (code[cut]) {
                ':', '@' -> schemed = true
                '>' -> {
                    if (!schemed) return start + 1
                    emit(start, cut + 1, Kind.METADATA)
                    return cut + 1
                }
                '<' -> return start + 1
                else -> if (code[cut].isWhitespace()) return start + 1
            }
            cut++
        }
        return start + 1
    }

    private fun url(start: Int, end: Int): Int? {
        // A URL starts only after a non-word character, and the scheme is a run of letters
        // followed directly by '://'.
        if (start > 0 && isWord(code[start - 1])) return null
        var scheme = start
        while (scheme < end && code[scheme].isLetter()) scheme++
        if (scheme == start || !code.startsWith("://", scheme)) return null
        var from = scheme + 3
        var to = from
        var depth = 0
        while (to < end && !code[to].isWhitespace() && code[to] !in URL_STOPS) {
            when (code[to]) {
                '(' -> depth++
                ')' -> depth--
            }
            to++
        }
        // Trailing punctuation belongs to the sentence, and so does a `)` with no `(` to match.
        while (to > from) {
            val last = code[to - 1]
            if (last !in URL_TRAILING) {
                if (last != ')' || depth >= 0) break
                depth++
            }
            to--
        }
        if (to == from) return null
        emit(start, to, Kind.METADATA)
        return to
    }

    /** `**bold**` closes on a run at least as long as the one that opened it. */
    private fun emphasis(start: Int, end: Int): Int {
        val marker = code[start]
        var run = start
        while (run < end && code[run] == marker) run++
        val width = run - start
        // The opener is refused when '~' is not doubled, the run is longer than three, nothing or
        // whitespace follows, or '_' sits inside a word; the whole run is then skipped.
        if (marker == '~' && width != 2 || width > 3 || run == end || code[run].isWhitespace()
            || marker == '_' && start > 0 && isWord(code[start - 1]))
            return run

        var from = run
        while (from < end) {
            if (code[from] == '\\') { from = from + 2; continue }
            if (code[from] != marker) { from++; continue }
            var to = from
            while (to < end && code[to] == marker) to++
            val close = from + width
            if (to - from >= width && !code[from - 1].isWhitespace()
                && (marker != '_' || close >= end || !isWord(code[close]))) {
                emit(start, close, Kind.LITERAL)
                return close
            }
            from = to
        }
        return run
    }
}
