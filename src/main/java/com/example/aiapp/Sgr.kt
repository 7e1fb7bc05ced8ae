/*
 * Tracks terminal SGR text attributes as an immutable value. apply folds one escape's
 * semicolon-separated codes into a new Sgr, and span turns the accumulated state into a Compose
 * SpanStyle using the palette. Each escape should be applied to the state returned by the previous
 * one, so attributes persist until a reset. PLAIN is the no-attribute state that code 0 returns
 * to, and span yields null for it.
 */
package com.example.aiapp

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/** Visual state carried across SGR escapes: colours and attributes
 *  accumulate until a reset code clears them. */
data class Sgr(
    val fg: Color?, 
    val bg: Color?,
    val bold: Boolean, 
    val dim: Boolean, 
    val italic: Boolean, 
    val underline: Boolean,
    val strike: Boolean,
    val reverse: Boolean
) {
    /**
     * Returns null for PLAIN so unstyled text gets no span at all, and any colour still missing
     * becomes Color.Unspecified.
     */
    fun span(palette: AnsiPalette): SpanStyle? {
        if (this == PLAIN) return null
        
        // Reverse swaps foreground and background, using the palette defaults for an unset side,
        // so reversed plain text still shows contrast.
        val effectiveFg = if (reverse) (bg ?: palette.background) else fg
        val effectiveBg = if (reverse) (fg ?: palette.foreground) else bg

        // Dim needs a colour to fade, so without a foreground it falls back to the palette
        // foreground before the alpha is applied.
        val color = effectiveFg ?: if (dim) palette.foreground else null
        val alphaColor = when {
            color != null && dim -> color.copy(alpha = DIM_ALPHA)
            color != null -> color
            else -> Color.Unspecified
        }
        
        val bgColor = effectiveBg ?: Color.Unspecified

        val weight = if (bold) FontWeight.Bold else null
        val style = if (italic) FontStyle.Italic else null

        val decor = when {
            underline && strike -> TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
            underline -> TextDecoration.Underline
            strike -> TextDecoration.LineThrough
            else -> null
        }

        return SpanStyle(color = alphaColor, fontWeight = weight, fontStyle = style, background = bgColor, textDecoration = decor)
    }

    fun apply(params: String, palette: AnsiPalette): Sgr {
        // Empty or non-numeric parameters parse as 0, so a bare escape with params "" becomes [0]
        // and resets to PLAIN.
        val codes = params.split(';').map { it.trim().toIntOrNull() ?: 0 }
        var cur = this
        var i = 0
        while (i < codes.size) {
            // Codes not listed here are ignored and leave the state unchanged.
            when (val code = codes[i]) {
                0 -> cur = PLAIN
                1 -> cur = cur.copy(bold = true)
                2 -> cur = cur.copy(dim = true)
                3 -> cur = cur.copy(italic = true)
                4 -> cur = cur.copy(underline = true)
                7 -> cur = cur.copy(reverse = true)
                9 -> cur = cur.copy(strike = true)
                // Both 21 and 22 clear bold and dim together.
                21, 22 -> cur = cur.copy(bold = false, dim = false)
                23 -> cur = cur.copy(italic = false)
                24 -> cur = cur.copy(underline = false)
                27 -> cur = cur.copy(reverse = false)
                29 -> cur = cur.copy(strike = false)
                in 30..37 -> cur = cur.copy(fg = palette.colours[code - 30])
                in 90..97 -> cur = cur.copy(fg = palette.colours[code - 90 + 8])
                in 40..47 -> cur = cur.copy(bg = palette.colours[code - 40])
                in 100..107 -> cur = cur.copy(bg = palette.colours[code - 100 + 8])
                39 -> cur = cur.copy(fg = null)
                49 -> cur = cur.copy(bg = null)
                38, 48 -> {
                    // Extended colour run; skip past the parameters it consumed.
                    val (c, skip) = extendedColour(codes, i, palette)
                    // i takes the index returned by extendedColour, and the shared i++ below then
                    // moves one past it.
                    i = skip
                    cur = if (code == 38) cur.copy(fg = c) else cur.copy(bg = c)
                }
            }
            i++
        }
        return cur
    }

    companion object {
        val PLAIN = Sgr(null, null, false, false, false, false, false, false)
    }
}
