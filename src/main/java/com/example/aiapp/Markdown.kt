/*
 * Renders reply markdown with Compose, using the mikepenz markdown renderer over an IntelliJ
 * markdown AST. MarkdownText gets its segments either from liveSegments, which reparses growing
 * text on a background dispatcher, or from one remembered segment for finished text. It wraps each
 * segment in MarkdownRoot, which supplies colors, typography, dimensions and component overrides
 * through composition locals. It then draws each piece with a computed top gap and a stable key.
 * Piece rendering must run inside MarkdownRoot, because the components read those locals.
 * LinkedTable and LinkedTableRow replace the default table with fixed-width columns, sideways
 * scrolling and accessibility collection semantics.
 */
package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CollectionItemInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.collectionItemInfo
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.compose.LocalImageTransformer
import com.mikepenz.markdown.compose.LocalMarkdownAnimations
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownComponents
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.LocalMarkdownPadding
import com.mikepenz.markdown.compose.LocalMarkdownTypography
import com.mikepenz.markdown.compose.LocalReferenceLinkHandler
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownBulletList
import com.mikepenz.markdown.compose.elements.MarkdownCheckBox
import com.mikepenz.markdown.compose.elements.MarkdownDivider
import com.mikepenz.markdown.compose.elements.MarkdownOrderedList
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.NoOpImageTransformerImpl
import com.mikepenz.markdown.model.State
import com.mikepenz.markdown.model.markdownAnimations
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownPadding

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

@Composable
fun MarkdownText(
    text: String,
    replies: ParsedReplies,
    modifier: Modifier = Modifier,
    live: Boolean = false,
) {
    // Streaming text is reparsed as it grows; finished text is parsed once as a single segment.
    val segments = if (live) liveSegments(text) else {
        // Parsed once per distinct text and placed at start offset 0, so piece keys stay stable
        // across recompositions.
        remember(text) { listOf(Segment(text, 0, replies.of(text), replies.piecesOf(text))) }
    }

    Column(modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        // These locals are reset on each composition and carried across segments, so the gap for a
        // segment's first piece can see the piece that ended the previous segment.
        var previous: Piece? = null
        var previousSegment: Segment? = null
        segments.forEachIndexed { index, segment ->
            val following = segments.getOrNull(index + 1)
            // True when the next segment carries on this one; it is used below to flag this
            // segment's last piece.
            val nextContinues = following != null && following.continues
            // Only the last segment of live text is passed as streaming; every other segment, and
            // all finished text, gets false.
            MarkdownRoot(segment.parse, replies, live && index == segments.lastIndex) {
                segment.pieces.forEachIndexed { i, piece ->
                    val gap = when {
                        // The first piece overall has no top padding. For example, if segment A
                        // holds a1 and a2, and segment B holds b1: a1 gets 0dp, a2 gets
                        // gapBefore(a1, a2), and b1 gets 0dp if B continues A, otherwise
                        // BLOCK_SPACING.
                        previousSegment == null -> 0.dp
                        // First piece of a new segment: no gap if it carries on the previous one.
                        previousSegment !== segment -> if (segment.continues) 0.dp else BLOCK_SPACING
                        else -> gapBefore(previous, piece)
                    }
                    // Keyed by where the segment starts and by the piece, so pieces keep their
                    // state when the text is reparsed.
                    key(segment.start, piece) {
                        // Calls the overload that takes an already parsed state and the segment's
                        // own text, not the public overload that parses by itself.
                        MarkdownPiece(
                            segment.parse,
                            segment.text,
                            piece,
                            // Records how long each block takes to draw.
                            Modifier
                                .padding(top = gap)
                                .then(if (live) Modifier.graphicsLayer() else Modifier)
                                .drawWithContent {
                                    // Times only the draw pass of this block, not its measuring or
                                    // layout.
                                    val mark = System.nanoTime()
                                    drawContent()
                                    DebugStats.record("record: one block", System.nanoTime() - mark)
                                },
                            // The first piece of a segment that carries on the previous one.
                            continuesList = segment.continues && i == 0,
                            // The last piece of a segment that the next one carries on.
                            listContinues = nextContinues && i == segment.pieces.lastIndex,
                        )
                    }
                    // Updated after the piece is emitted, so the next piece's gap is measured
                    // against this one.
                    previous = piece
                    previousSegment = segment
                }
            }
        }
    }
}

/// The live text as parsed segments, reparsed off the main thread whenever the text changes.
@Composable
private fun liveSegments(text: String): List<Segment> {
    // The first composition parses the whole text synchronously. The unkeyed remember keeps this
    // state across text changes, so later parses can start from it instead of from scratch.
    val parsed = remember { mutableStateOf(DebugStats.timed("markdown parsed while composing") { LiveParse.whole(text) }) }

    // Restarts on every new text and cancels any reparse still running. Because parsed.value is
    // assigned only after withContext returns, a cancelled run leaves the older parse in place,
    // and the next run advances from it.
    LaunchedEffect(text) {
        // Already parsed up to this text.
        if (parsed.value.text == text) return@LaunchedEffect
        // Advances the previous parse to the new text.
        val from = parsed.value
        // The assignment runs back in the effect's own scope once parsing finishes; the snapshot
        // state change then triggers recomposition with the new segments.
        parsed.value = withContext(Dispatchers.Default) {
            DebugStats.timed("markdown reparsed while streaming") { from.advanceTo(text) }
        }
    }

    // May lag behind text until the background reparse completes.
    return parsed.value.segments
}

/// A single piece of a reply, with the same theme and components as [MarkdownText].
@Composable
fun MarkdownPiece(text: String, piece: Piece, replies: ParsedReplies, modifier: Modifier = Modifier) {
    // Reparsed only when text changes; a different replies instance alone does not trigger a
    // reparse.
    val state = remember(text) { replies.of(text) }
    // Gives a single piece the same locals as MarkdownText, then delegates to the overload that
    // takes a parsed state.
    MarkdownRoot(state, replies) { MarkdownPiece(state, text, piece, modifier) }
}

/// Provides our markdown theme and components around [content] once [state] has parsed;
/// until then [content] is shown without them.
@Composable
private fun MarkdownRoot(
    state: State,
    replies: ParsedReplies,
    streaming: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Before parsing succeeds, content is composed without any of the providers below.
    if (state !is State.Success) {
        content()
        return
    }
    // Most text styles below derive from bodyLarge. Inline code sets an unspecified font size, so
    // it takes the size of the text around it.
    val bodyLarge = MaterialTheme.typography.bodyLarge
    // The components map sends text, headings, paragraphs and tables through LinkedText or
    // LinkedTable. Code fences and code blocks also receive replies and the streaming flag.
    CompositionLocalProvider(
        LocalReferenceLinkHandler provides state.referenceLinkHandler,
        LocalMarkdownPadding provides markdownPadding(),
        LocalImageTransformer provides remember { NoOpImageTransformerImpl() },
        LocalMarkdownAnimations provides markdownAnimations(),
        LocalMarkdownColors provides markdownColor(
            text = MaterialTheme.colorScheme.onSurface,
            codeBackground = rawSurface,
            inlineCodeBackground = rawSurface,
            dividerColor = MaterialTheme.colorScheme.outlineVariant,
            tableBackground = MaterialTheme.colorScheme.surfaceVariant,
        ),
        LocalMarkdownTypography provides markdownTypography(
            h1 = MaterialTheme.typography.headlineSmall,
            h2 = MaterialTheme.typography.titleLarge,
            h3 = MaterialTheme.typography.titleMedium,
            h4 = MaterialTheme.typography.titleSmall,
            h5 = MaterialTheme.typography.labelMedium,
            h6 = MaterialTheme.typography.labelSmall,
            text = bodyLarge,
            code = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
            ),
            inlineCode = bodyLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = TextUnit.Unspecified,
                fontFamily = FontFamily.Monospace,
            ),
            paragraph = bodyLarge,
            ordered = bodyLarge,
            bullet = bodyLarge,
            list = bodyLarge,
            textLink = TextLinkStyles(
                style = bodyLarge.copy(color = linkColor, textDecoration = TextDecoration.Underline).toSpanStyle(),
            ),
            table = bodyLarge,
        ),
        LocalMarkdownDimens provides markdownDimens(
            tableCellWidth = 136.dp,
            tableCornerSize = 8.dp,
        ),
        LocalMarkdownComponents provides markdownComponents(
            text = { LinkedText(it.content, it.node, it.typography.text) },
            codeFence = { CodeFence(it.content, it.node, it.typography.code, replies, streaming) },
            codeBlock = { CodeBlock(it.content, it.node, it.typography.code, replies, streaming) },
            heading1 = { LinkedText(it.content, it.node, it.typography.h1) },
            heading2 = { LinkedText(it.content, it.node, it.typography.h2) },
            heading3 = { LinkedText(it.content, it.node, it.typography.h3) },
            heading4 = { LinkedText(it.content, it.node, it.typography.h4) },
            heading5 = { LinkedText(it.content, it.node, it.typography.h5) },
            heading6 = { LinkedText(it.content, it.node, it.typography.h6) },
            setextHeading1 = { LinkedText(it.content, it.node, it.typography.h1) },
            setextHeading2 = { LinkedText(it.content, it.node, it.typography.h2) },
            paragraph = { LinkedText(it.content, it.node, it.typography.paragraph) },
            orderedList = { MarkdownOrderedList(it.content, it.node, style = it.typography.ordered) },
            unorderedList = { MarkdownBulletList(it.content, it.node, style = it.typography.bullet) },
            table = { LinkedTable(it.content, it.node, it.typography.table) },
            checkbox = { MarkdownCheckBox(it.content, it.node, it.typography.text) },
        ),
        content = content,
    )
}

/**
 * A table whose cells render links, with a fixed width per column and horizontal scrolling.
 **/
@Composable fun LinkedTable(text: String, node: ASTNode, style: TextStyle) {
    // Reads the table cell width, corner size and cell padding from the dimensions that
    // MarkdownRoot provides.
    val measurements = LocalMarkdownDimens.current
    val colors = LocalMarkdownColors.current

    // Counts the cells in the header row. With no header this is 0, so tableWidth is 0 and the
    // table simply fills the available width.
    val columnCount = remember(node) { node.findChildOfType(GFMElementTypes.HEADER)?.children.orEmpty().count { it.type == GFMTokenTypes.CELL } }
    // The header counts as a row.
    val rowCount = remember(node) { node.children.count { it.type == GFMElementTypes.ROW } + 1 }
    // For example, 3 columns at 136dp make a 408dp table.
    val tableWidth = measurements.tableCellWidth * columnCount
    // At least as wide as all columns together; wider tables scroll sideways.
    Column(modifier = Modifier
        .background(colors.tableBackground, RoundedCornerShape(measurements.tableCornerSize))
        .semantics { collectionInfo = CollectionInfo(rowCount = rowCount, columnCount = columnCount) }
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())
        .layout { measureable, constraints ->
            val width = max(constraints.minWidth, tableWidth.roundToPx())
            // Measures at exactly the chosen width. horizontalScroll lifts the maximum width but
            // keeps fillMaxWidth's minimum, so on a 360dp screen a 2-column (272dp) table widens
            // to 360dp, while a 3-column (408dp) table stays 408dp and scrolls.
            val placeable = measureable.measure(constraints.copy(minWidth = width, maxWidth = width))
            // Reports the forced width, so the scroll container knows how far it can scroll.
            layout(width, placeable.height) { placeable.place(0, 0) }
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            var bodyRowIndex = 1
            node.children.forEach {
                // The header gets row index 0 and body rows are numbered 1, 2, … in order,
                // matching rowCount. Separators become dividers, and any other child type is
                // skipped.
                when (it.type) {
                    GFMElementTypes.HEADER -> LinkedTableRow(text = text, node = it, style = style, rowIndex = 0)
                    GFMElementTypes.ROW -> LinkedTableRow(text = text, node = it, style = style, rowIndex = bodyRowIndex++)
                    GFMTokenTypes.TABLE_SEPARATOR -> MarkdownDivider()
                }
            }
        }
    )
}

/**
 * Each cell uses weight(1f), so cells share the row width equally; at exactly tableWidth, each
 * cell gets one tableCellWidth.
 */
@Composable private fun LinkedTableRow(text: String, node: ASTNode, style: TextStyle, rowIndex: Int) {
    val measurements = LocalMarkdownDimens.current
    // Row index 0 is reserved for the header by LinkedTable.
    val header = rowIndex == 0

    // Header cells are bold; body cells keep the table style unchanged.
    val style = if (header) style.copy(fontWeight = FontWeight.Bold) else style
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        content = {
            val cells = node.children.filter { it.type == GFMTokenTypes.CELL }
            cells.forEachIndexed { i, cell ->
                LinkedText(
                    content = text,
                    node = cell,
                    style = style,
                    modifier = Modifier
                        .padding(measurements.tableCellPadding)
                        .weight(1f)
                        .semantics {
                            // Marks header cells as headings, so accessibility services can
                            // announce column titles.
                            if (header) heading()
                            // Arguments are row index, row span 1, column index i and column span
                            // 1, placing each cell in the grid declared by the table's
                            // CollectionInfo.
                            collectionItemInfo = CollectionItemInfo(rowIndex, 1, i, 1)
                        })
            }
        }
    )

}
