package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LocalMarkdownComponents
import com.mikepenz.markdown.compose.LocalMarkdownPadding
import com.mikepenz.markdown.compose.LocalMarkdownTypography
import com.mikepenz.markdown.compose.MarkdownElement
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.model.State
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

/**
 * Rendering markdown piece by piece: each top-level block, and each item of a
 * top-level list, is handed to mikepenz on its own.
 */

/**
 * Vertical breathing room between *different* blocks.
 *
 * The same space separates a heading from a paragraph, but not the items of
 * one list, which must read as one unit.
 */
internal val BLOCK_SPACING = 6.dp

/**
 * Split a parsed message into its pieces.
 *
 * A message that has not parsed (anything but [State.Success]) is handed back
 * as a single piece: it renders as plain text until it parses.
 */
internal fun pieces(parse: State): List<Piece> {
    // A parse that has not succeeded is rendered from the raw text, so block 0 is never looked up
    // in a tree.
    val success = parse as? State.Success ?: return listOf(Piece(block = 0))

    val result = mutableListOf<Piece>()
    // The block index counts every root child, including the skipped blank ones. Block indices can
    // therefore have gaps, and gapBefore only compares them for equality.
    success.node.children.forEachIndexed { block, node ->
        // Blank lines between blocks parse as nodes too; they get no piece.
        if (node.getTextInNode(success.content).isBlank()) return@forEachIndexed

        if (node.isList()) {
            repeat(node.listItems().size) { item -> result += Piece(block, item) }
        } else {
            result += Piece(block)
        }
    }
    return result
}

/**
 * How much room goes between [piece] and the [previous] one.
 *
 * Consecutive items of the same list are the same block, so they get no gap.
 */
internal fun gapBefore(previous: Piece?, piece: Piece): Dp =
    if (previous != null && previous.block == piece.block) 0.dp else BLOCK_SPACING

/**
 * Render one piece.
 *
 * [continuesList] and [listContinues] say whether the list goes on before or
 * after this piece, so that its first or last item gets no outer list padding.
 */
@Composable
internal fun MarkdownPiece(
    parse: State,
    text: String,
    piece: Piece,
    modifier: Modifier = Modifier,
    continuesList: Boolean = false,
    listContinues: Boolean = false,
) {
    if (parse !is State.Success) {
        Text(text = text, modifier = modifier, style = MaterialTheme.typography.bodyLarge)
        return
    }

    // The piece must come from pieces() for this same parse, or block and item may point past the
    // children.
    val block = parse.node.children[piece.block]
    if (piece.item == Piece.WHOLE_BLOCK) {
        Box(modifier) {
            MarkdownElement(
                block,
                LocalMarkdownComponents.current,
                parse.content,
                false,
            )
        }
    } else {
        val items = block.listItems()
        MarkdownListItem(
            content = parse.content,
            list = block,
            node = items[piece.item],
            index = piece.item,
            first = piece.item == 0 && !continuesList,
            last = piece.item == items.lastIndex && !listContinues,
            depth = 0,
            modifier = modifier,
        )
    }
}

/**
 * A list, top level or nested: numbered or bulleted, with its checkboxes.
 */
@Composable
internal fun MarkdownList(
    content: String,
    list: ASTNode,
    depth: Int,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        list.listItems().forEachIndexed { index, node ->
            MarkdownListItem(
                content = content,
                list = list,
                node = node,
                index = index,
                first = index == 0,
                last = index == list.listItems().lastIndex,
                depth = depth,
            )
        }
    }
}

@Composable
private fun MarkdownListItem(
    content: String,
    list: ASTNode,
    node: ASTNode,
    index: Int,
    first: Boolean,
    last: Boolean,
    depth: Int,
    modifier: Modifier = Modifier,
) {
    val padding = LocalMarkdownPadding.current
    val typography = LocalMarkdownTypography.current
    val components = LocalMarkdownComponents.current

    // Child 0 is the item's bullet or number, so a GFM checkbox can only sit at index 1.
    val checkbox = node.children.getOrNull(1)
        ?.takeIf { it.type == GFMTokenTypes.CHECK_BOX }

    Row(
        modifier = modifier
            // lets TalkBack traverse the item as one group
            .semantics { isTraversalGroup = true }
            .fillMaxWidth()
            .padding(
                start = padding.listIndent * depth,
                // these return 0.dp for every item but the first and the last,
                // so the items of a list stack as a single unit
                top = padding.listItemTop + if (first) padding.list else 0.dp,
                bottom = padding.listItemBottom + if (last) padding.list else 0.dp,
            ),
    ) {
        // A checkbox takes the marker's place, so a task item in an ordered list shows no number.
        if (checkbox != null) {
            components.checkbox(
                MarkdownComponentModel(
                    content = content,
                    node = checkbox,
                    typography = typography,
                ),
            )
        } else if (list.type == MarkdownElementTypes.ORDERED_LIST) {
            // Only the first item's number counts, and later items count up from it. In a list
            // starting at 3, the item at index 2 shows "5. " whatever its own number says.
            val number = startNumber(list, content) + index
            Marker("$number. ", typography.ordered)
        } else {
            // Bullets repeat every three levels, so depth 3 shows "• " again.
            Marker(LIST_BULLETS[depth % LIST_BULLETS.size], typography.bullet)
        }

        Column {
            node.children.forEach { child ->
                when (child.type) {
                    // the item's markers, already drawn above
                    MarkdownTokenTypes.LIST_BULLET,
                    MarkdownTokenTypes.LIST_NUMBER,
                    GFMTokenTypes.CHECK_BOX,
                    -> Unit

                    // A nested list is drawn inside this item at the next depth. Its own first and
                    // last items pick up the outer list padding.
                    MarkdownElementTypes.ORDERED_LIST,
                    MarkdownElementTypes.UNORDERED_LIST,
                    -> MarkdownList(content, child, depth + 1)

                    else -> MarkdownElement(
                        child,
                        components,
                        content,
                        false,
                    )
                }
            }
        }
    }
}

@Composable
private fun Marker(text: String, style: TextStyle) {
    // The colour always comes from listMarkerColor, whatever colour the typography style carries.
    BasicText(
        text = text,
        style = style.copy(color = listMarkerColor),
    )
}

internal fun ASTNode.isList(): Boolean =
    type == MarkdownElementTypes.ORDERED_LIST || type == MarkdownElementTypes.UNORDERED_LIST

/**
 * Keeps only LIST_ITEM children, so item indices count items alone and not the tokens between
 * them.
 */
internal fun ASTNode.listItems(): List<ASTNode> =
    children.filter { it.type == MarkdownElementTypes.LIST_ITEM }

/**
 * The number the list's first item starts from, or 1 if it has none that parses.
 */
private fun startNumber(list: ASTNode, content: String): Int =
    list.findChildOfType(MarkdownElementTypes.LIST_ITEM)
        ?.findChildOfType(MarkdownTokenTypes.LIST_NUMBER)
        ?.getTextInNode(content)
        ?.takeWhile { it.isDigit() }
        ?.toString()
        ?.toIntOrNull()
        ?: 1

/**
 * Cycled per depth.
 */
private val LIST_BULLETS = listOf("• ", "◦ ", "▪ ")
