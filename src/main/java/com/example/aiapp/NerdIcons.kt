package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The bundled symbols font; each icon below is one of its glyphs, picked by codepoint.
val NerdIcons = FontFamily(Font(R.font.nerd_icons))

/**
 * Codepoints above 0xFFFF, as most here are, become a surrogate pair, so a glyph string may hold
 * two chars; 0xF201 gives one.
 */
private fun glyph(codePoint: Int): String = String(Character.toChars(codePoint))

val SETTINGS_GLYPH = glyph(0xF0493)
val REFRESH_GLYPH = glyph(0xF0450)
val SEND_GLYPH = glyph(0xF048A)
val STOP_GLYPH = glyph(0xF04DB)
val PAUSE_GLYPH = glyph(0xF03E4)
val PLAY_GLYPH = glyph(0xF040A)
val QUEUE_GLYPH = glyph(0xF1163)
val CLOSE_GLYPH = glyph(0xF0156)
val BACK_GLYPH = glyph(0xF004D)
val BELL_GLYPH = glyph(0xF009A)
val USAGE_GLYPH = glyph(0xF201)
val SPEED_GLYPH = glyph(0xF04C5)
val FOLDER_GLYPH = glyph(0xF024B)
val FILE_GLYPH = glyph(0xF0224)
val PLUS_GLYPH = glyph(0xF0415)
val EDIT_GLYPH = glyph(0xF03EB)
val SAVE_GLYPH = glyph(0xF0193)

// A glyph action gets its own touch target, larger than the glyph itself.
private val GLYPH_SIZE = 17.sp
/**
 * The sp number is reused as dp, ignoring font scale: 17.sp gives 17.dp, so the margin below is
 * (48 - 17) / 2 = 15.5dp.
 */
private val GLYPH_EXTENT = GLYPH_SIZE.value.dp
private val GLYPH_BUTTON_SIZE = 48.dp
// The space on each side between the glyph and the edge of its button.
val GLYPH_BUTTON_MARGIN = (GLYPH_BUTTON_SIZE - GLYPH_EXTENT) / 2

@Composable
fun GlyphButton(
    glyph: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colour: Color = MaterialTheme.colorScheme.primary,
) {
    MarkButton(label, onClick, modifier, enabled) {
        Glyph(
            glyph,
            colour = if (enabled) colour else MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * A tappable control with its mark supplied by the caller, for the odd button
 * whose mark is not one bare glyph.
 */
@Composable
fun MarkButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    mark: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.size(GLYPH_BUTTON_SIZE).semantics { contentDescription = label },
        content = mark,
    )
}

/**
 * A glyph button's footprint during work: the same slot, holding a spinner where
 * the glyph was.
 */
@Composable
fun GlyphSpinner(label: String, modifier: Modifier = Modifier) {
    Box(
        modifier.size(GLYPH_BUTTON_SIZE).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Sized to the glyph's extent, the spinner covers the area the glyph did.
        CircularProgressIndicator(Modifier.size(GLYPH_EXTENT), strokeWidth = 2.dp)
    }
}

/** One symbols-font glyph, drawn in the theme's primary colour at a given point size. */
@Composable
fun Glyph(
    glyph: String,
    modifier: Modifier = Modifier,
    colour: Color = MaterialTheme.colorScheme.primary,
    size: TextUnit = GLYPH_SIZE,
) {
    // Line height equal to the font size keeps the text box as tall as the glyph, so extra leading
    // does not push it off centre in its button.
    Text(glyph, modifier, color = colour, fontSize = size, fontFamily = NerdIcons, lineHeight = size)
}
