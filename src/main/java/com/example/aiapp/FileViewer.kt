package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.max

/**
 * Upper bound on the content width in pixels, so a file with very long lines still yields a
 * bounded width.
 */
private const val MAX_CONTENT_PX = 100_000f

/** Space between the line number gutter and the code. */
val GUTTER_GAP = 8.dp

/** Monospace text style used for code. */
@Composable
fun codeStyle(): TextStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)

@Composable
fun ScannedFile(
    content: String,
    language: Language?,
    modifier: Modifier = Modifier
) {
    // Keyed on the inputs, so new content or language resets this to null and shows the spinner
    // until the new split finishes.
    var lines by remember(content, language) { mutableStateOf<FileLines?>(null) }
    // Splitting the content into lines can be slow for large files; keep it off the main thread.
    LaunchedEffect(content, language) {
        // The effect restarts when either key changes, which cancels a split that is still running
        // for the old input.
        lines = withContext(Dispatchers.Default) { FileLines.of(content, language) }
    }

    // Copied to a local so the null check below can smart-cast the delegated property.
    val fileLines = lines
    if (fileLines == null) {
        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
    } else {
        FileViewer(lines = fileLines, modifier = modifier)
    }
}

/** A single scroll context over [lines]: the gutter and the content advance together. */
@Composable
fun FileViewer(
    lines: FileLines,
    modifier: Modifier = Modifier
) {
    val style = codeStyle()
    // Shared by every line, so all lines scroll sideways together.
    val horizontal = rememberScrollState()
    // Each line's horizontal scroll feeds this one effect, and it is drawn once on the enclosing
    // box rather than once per line.
    val overscroll = rememberOverscrollEffect()
    val verticalState = rememberLazyListState()

    val gutterWidth = gutterWidth(lines.size, style)
    val contentMaxWidth = contentWidth(lines.columns, style)

    Box(modifier = modifier.fillMaxSize()) {
        SelectionContainer {
            Box(modifier = Modifier.fillMaxSize().clipToBounds().overscroll(overscroll)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = verticalState
                ) {
                    items(lines.size) { index ->
                        Row(verticalAlignment = Alignment.Top) {
                            // Leaves room for the gutter drawn on top of the list.
                            Spacer(modifier = Modifier.width(gutterWidth + GUTTER_GAP))
                            // Every line gets the same fixed width and never wraps, so all lines
                            // have an equal scroll range and one shared scroll state fits them
                            // all.
                            Text(
                                lines.line(index),
                                modifier = Modifier
                                    .horizontalScroll(horizontal, overscroll)
                                    .width(contentMaxWidth),
                                softWrap = false,
                                style = style
                            )
                        }
                    }
                }
            }
        }

        // Line number gutter, drawn over the list and following its vertical scroll.
        LineGutter(
            rows = verticalState,
            width = gutterWidth,
            style = style
        )
    }
}

@Composable
private fun LineGutter(
    rows: LazyListState,
    width: Dp,
    style: TextStyle
) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val surfaceColor = rawSurface

    SubcomposeLayout(
        modifier =
            Modifier.fillMaxHeight()
                .width(width)
                // Give it a background so it covers any underflowing long horizontal text!
                .background(surfaceColor)
                .clipToBounds()
    ) { constraints ->
        val visibleItems = rows.layoutInfo.visibleItemsInfo

        // Only rows the list currently shows are composed. The slot key is the row index, so a
        // number stays with its row while scrolling.
        val texts =
            visibleItems.map { info ->
                val textMeasurable =
                    subcompose(info.index) {
                            // Line numbers are 1-based.
                            Text(
                                text = "${info.index + 1}",
                                color = onSurfaceVariant,
                                textAlign = TextAlign.End,
                                maxLines = 1,
                                style = style
                            )
                        }
                        .first()

                // Fixed width, free height; each number is placed at its row's offset below.
                textMeasurable.measure(
                    Constraints.fixedWidth(constraints.maxWidth)
                )
            }

        layout(constraints.maxWidth, constraints.maxHeight) {
            // Texts were built in the order of visibleItems, so index i matches. Offsets are
            // relative to the list viewport, and a partly scrolled-off first row gets a negative
            // offset that clipToBounds trims.
            texts.forEachIndexed { i, text -> text.place(0, visibleItems[i].offset) }
        }
    }
}

/** Width of the widest line number for [lineCount] lines in [style]. */
@Composable
fun gutterWidth(lineCount: Int, style: TextStyle): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Width of the widest line number ⇒ width of the digit column.
    val digits = max(1, lineCount.toString().length)
    // Remeasured only when the digit count changes, for example going from 999 to 1000 lines.
    return remember(digits, style, density) {
        with(density) {
            // Widest digit approximated by '9'.
            val probe = AnnotatedString("9".repeat(digits))
            textMeasurer.measure(probe, style).size.width.toDp()
        }
    }
}

/**
 * Width of [columns] monospace characters in [style], capped at [MAX_CONTENT_PX] pixels.
 */
@Composable
private fun contentWidth(columns: Int, style: TextStyle): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    return remember(columns, style, density) {
        with(density) {
            // Measure 64 chars as a batch, then divide, to reduce rounding error.
            val probe = AnnotatedString("0".repeat(64))
            // For example, if 64 chars measure 448 px, each is 7 px, and 200 columns give 1400 px.
            // 20000 columns would give 140000 px, which is capped to 100000.
            val width = textMeasurer.measure(probe, style).size.width / 64f
            (columns * width).coerceAtMost(MAX_CONTENT_PX).toDp()
        }
    }
}
