package com.example.aiapp

import com.mikepenz.markdown.model.State
import com.mikepenz.markdown.model.parseMarkdown
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode

/**
 * Markdown parse of a growing text, split into [frozen] segments that are never parsed again
 * and a live [tail] segment that is reparsed as the text grows. Everything before the last
 * (still open) block is frozen, grouped by block; when the open block is a list whose newest
 * item has begun, the list is frozen up to that item and only the item stays live.
 * [consumed] is the length of the prefix of [text] covered by the frozen segments.
 */
internal class LiveParse(
    val text: String,
    private val frozen: List<Segment>,
    private val consumed: Int,
    private val tail: Segment,
) {
    val segments: List<Segment> get() = frozen + tail

    /**
     * If [next] still starts with the consumed part of this text, only the rest of [next] is
     * parsed again; otherwise [next] is parsed whole.
     */
    fun advanceTo(next: String): LiveParse {
        // regionMatches is false when next is shorter than consumed, so a shortened or edited
        // prefix falls back to a full parse.
        if (!next.regionMatches(0, text, 0, consumed)) return whole(next)
        val tailText = next.substring(consumed)
        val parse = parseMarkdown(tailText)
        val pieces = pieces(parse)
        // Without an open piece to cut at, the whole rest stays live
        val locked = (parse as? State.Success)?.let { openPiece(it, pieces) }
            ?: return LiveParse(next, frozen, consumed, Segment(tailText, consumed, parse, pieces, tail.continues))
        val frozenGroups = LinkedHashMap<Int, MutableList<Piece>>()
        pieces.subList(0, pieces.indexOf(locked)).forEach { piece ->
            frozenGroups.getOrPut(piece.block) { mutableListOf() } += piece
        }
        // Each frozen block becomes its own segment, and only the first one keeps the old tail's
        // continues flag.
        val parts = frozenGroups.values.mapIndexed { index, blockPieces ->
            Segment(tailText, consumed, parse, blockPieces, index == 0 && tail.continues)
        }
        // The new live part starts at the locked item (or block), from the beginning of its line
        val block = (parse as State.Success).node.children[locked.block]
        // An item of -1 means the piece is the whole block.
        val part = if (locked.item != Piece.WHOLE_BLOCK) block.listItems()[locked.item] else block
        // Cuts back to the start of the line. Example: tailText "a\n- x" with the part at 2 gives
        // lastIndexOf 1, so lineStart is 2. With no earlier newline, -1 + 1 gives 0.
        val lineStart = tailText.lastIndexOf('\n', part.startOffset) + 1
        val startText = tailText.substring(lineStart)
        val startParse = parseMarkdown(startText)
        // The live tail continues a list only when it starts at a later item.
        return LiveParse(next, frozen + parts, consumed + lineStart,
            Segment(startText, consumed + lineStart, startParse, pieces(startParse), locked.item > 0))
    }

    /**
     * The piece to freeze up to, or null when nothing freezes yet: the last piece when it is a
     * begun list item after the first, otherwise the first piece of the last block unless that
     * block is the first one.
     */
    private fun openPiece(parse: State.Success, all: List<Piece>): Piece? {
        val last = all.lastOrNull() ?: return null
        val start = all.indexOfFirst { it.block == last.block }
        return when {
            // A list item freezes the list before it only if it is not the first item and holds
            // content beyond its marker.
            last.item > 0 && parse.node.children[last.block].listItems()[last.item].hasBegun() ->
                last
            // Otherwise every block before the last one freezes, and the last block stays live
            // from its first piece.
            start > 0 -> all[start]
            else -> null
        }
    }

    // True once the item holds more than its marker, whitespace and line ends
    private fun ASTNode.hasBegun() =
        children.any { it.type !in MARKER_TOKENS }

    companion object {
        /** Tokens a list item carries before its content */
        private val MARKER_TOKENS = setOf(
            MarkdownTokenTypes.LIST_BULLET,
            MarkdownTokenTypes.LIST_NUMBER,
            MarkdownTokenTypes.WHITE_SPACE,
            MarkdownTokenTypes.EOL,
        )

        /** Parses [text] as a single live segment with nothing frozen */
        fun whole(text: String): LiveParse {
            val parse = parseMarkdown(text)
            return LiveParse(
                text,
                frozen = emptyList(),
                consumed = 0,
                tail = Segment(text, 0, parse, pieces(parse)),
            )
        }
    }
}
