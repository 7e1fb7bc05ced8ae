/*
 * Turns terminal output that contains ANSI escape sequences into a Compose AnnotatedString.
 * ansiStyled buffers printable characters under the current SGR state and turns the buffer into a
 * styled Run whenever an escape or a bare carriage return interrupts it. It then builds the result
 * by pushing each run's style around its text. Only CSI sequences ending in 'm' change the state;
 * other CSI and string sequences are skipped. The colour helpers map 256-colour indices and 24-bit
 * triples to Color, using the palette.
 */
package com.example.aiapp

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString

private const val ESC = '\u001B'

private const val BELL = '\u0007'

/**
 * CSI parameter and intermediate bytes are skipped until the first character in this range, which
 * is taken as the final byte.
 */
private val CSI_FINAL = '@'..'~'

internal const val DIM_ALPHA = 0.65f

/**
 * Channel levels of the 6×6×6 colour cube used for indices 16..231.
 */
private val CUBE = intArrayOf(0, 95, 135, 175, 215, 255)

fun ansiStyled(text: String, palette: AnsiPalette): AnnotatedString {
    // Input with no escapes and no carriage returns is returned as plain, unstyled text.
    if (ESC !in text && '\r' !in text) return AnnotatedString(text)
    val runs = mutableListOf<Run>()
    var state = Sgr.PLAIN
    val pending = StringBuilder()

    // Called before any state change, so buffered text keeps the style it was written under.
    fun flush() {
        if (pending.isEmpty()) return
        runs += Run(pending.toString(), state.span(palette))
        pending.clear()
    }

    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            c == ESC -> {
                flush()
                // A lone ESC at the end stops the scan; this break leaves the while loop.
                val next = text.getOrNull(i + 1) ?: break
                when (next) {
                    '[' -> {
                        val start = i + 2
                        var end = start
                        while (end < text.length && text[end] !in CSI_FINAL) end++
                        if (end >= text.length) break
                        val params = text.substring(start, end)
                        // Other CSI final bytes, such as cursor moves, are consumed with no
                        // effect.
                        if (text[end] == 'm') state = state.apply(params, palette)
                        i = end + 1
                    }
                    // String sequences run until BEL or ESC \.
                    'P', 'X', ']', '^', '_' -> {
                        var end = i + 2
                        while (end < text.length) {
                            if (text[end] == BELL) {
                                end++
                                break
                            }
                            if (
                                text[end] == ESC &&
                                text.getOrNull(end + 1) == '\\'
                            ) {
                                end += 2
                                break
                            }
                            end++
                        }
                        // Without BEL or ESC \, end reaches text.length, so the rest of the text
                        // is swallowed.
                        i = end
                    }
                    else -> i += 2
                }
            }
            c == '\r' -> {
                // A bare carriage return discards the current line.
                if (text.getOrNull(i + 1) != '\n') {
                    flush()
                    dropLine(runs)
                }
                // In CRLF only the '\r' is skipped; the '\n' is appended on the next pass.
                i++
            }
            // Other control characters are dropped.
            c >= ' ' || c == '\n' || c == '\t' -> {
                pending.append(c)
                i++
            }
            else -> i++
        }
    }
    flush()

    val out = AnnotatedString.Builder()
    for (run in runs) {
        val style = run.style
        if (style == null) {
            out.append(run.text)
        } else {
            out.pushStyle(style)
            out.append(run.text)
            out.pop()
        }
    }
    return out.toAnnotatedString()
}

/**
 * Pops runs until one contains a newline, then keeps that run only up to and including it. For
 * example, ["ab\ncd", "ef"] becomes ["ab\n"]. If no run has a newline, every run is removed.
 */
private fun dropLine(runs: MutableList<Run>) {
    while (runs.isNotEmpty()) {
        val run = runs.removeAt(runs.size - 1)
        val nl = run.text.lastIndexOf('\n')
        if (nl >= 0) {
            runs += Run(run.text.substring(0, nl + 1), run.style)
            return
        }
    }
}

/**
 * Returns the index just past the sequence at at, passing CSI parameters and the final byte to
 * onCsi. An unterminated sequence returns text.length.
 */
private fun skipEscape(text: String, at: Int, onCsi: (String, Char) -> Unit): Int {
    val next = text.getOrNull(at + 1) ?: return at + 1
    when (next) {
        '[' -> {
            val start = at + 2
            var end = start
            while (end < text.length && text[end] !in CSI_FINAL) end++
            if (end >= text.length) return text.length
            onCsi(text.substring(start, end), text[end])
            return end + 1
        }
        'P', 'X', ']', '^', '_' -> {
            var end = at + 2
            while (end < text.length) {
                if (text[end] == BELL) return end + 1
                if (text[end] == ESC && text.getOrNull(end + 1) == '\\') return end + 2
                end++
            }
            return text.length
        }
        else -> return at + 2
    }
}

/**
 * Returns the colour and the index of the last code consumed. [38,5,196] at 0 gives (255,0,0) and
 * 2. [38,2,300,0,0] gives (255,0,0) and 4. A missing value yields null and at+1.
 */
internal fun extendedColour(
    codes: List<Int>,
    at: Int,
    palette: AnsiPalette,
): Pair<Color?, Int> {
    when (codes.getOrNull(at + 1)) {
        5 -> {
            val index = codes.getOrNull(at + 2) ?: return null to at + 1
            return indexedColour(index, palette) to at + 2
        }
        2 -> {
            val r = codes.getOrNull(at + 2)
            val g = codes.getOrNull(at + 3)
            val b = codes.getOrNull(at + 4)
            if (r == null || g == null || b == null) return null to at + 1
            return Color(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255)) to at + 4
        }
    }
    return null to at + 1
}

/**
 * Indices 0..15 come from the palette, 16..231 from the cube and 232..255 from a grey ramp. For
 * example, 196 maps to cube levels (5,0,0), which is (255,0,0).
 */
private fun indexedColour(n: Int, palette: AnsiPalette): Color =
    when {
        n < 0 -> palette.foreground
        n < 16 -> palette.colours[n]
        n < 232 -> {
            val i = n - 16
            Color(CUBE[i / 36], CUBE[(i / 6) % 6], CUBE[i % 6])
        }
        n < 256 -> {
            // The ramp runs from 8 to 238 in steps of 10, so 240 gives 88.
            val v = 8 + (n - 232) * 10
            Color(v, v, v)
        }
        else -> palette.foreground
    }
