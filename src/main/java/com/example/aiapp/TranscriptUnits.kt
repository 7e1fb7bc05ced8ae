package com.example.aiapp

import android.util.Log
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The transcript, flattened for the list: one unit per piece that is laid out on
 * its own, returned in reverse order.
 */
fun transcriptUnits(
    rows: List<TranscriptRow>,
    replies: ParsedReplies,
    openNotes: Set<Long>,
): List<TranscriptUnit> {
    val started = System.nanoTime()
    val units = ArrayList<TranscriptUnit>(rows.size)
    rows.forEachIndexed { rowIndex, row ->
        val spaceBefore = if (rowIndex == 0) 0.dp else TRANSCRIPT_SPACING

        val item = (row as? TranscriptRow.Single)?.item
        if (item is TranscriptItem.PeerNote) {
            // A peer note is a heading, followed by its body's pieces while it is open.
            val open = item.seq in openNotes
            units += TranscriptUnit.PeerHead(row.startSeq, item, open, spaceBefore)
            if (open) {
                val pieces = replies.piecesOf(item.text)
                var previous: Piece? = null
                pieces.forEachIndexed { ordinal, piece ->
                    units += TranscriptUnit.PeerBlock(
                        row.startSeq, ordinal + 1, item.text, piece,
                        ordinal == pieces.lastIndex,
                        gapBefore(previous, piece),
                        0.dp,
                        item.key,
                    )
                    previous = piece
                }
            }
            return@forEachIndexed
        }

        if (item is TranscriptItem.UserMsg && item.text.length > USER_SPLIT_CHARS) {
            val startSeq = row.startSeq
            val chunks = replies.chunksOf(item.text)
            chunks.forEachIndexed { ordinal, text ->
                val last = ordinal == chunks.lastIndex
                units += TranscriptUnit.UserChunk(
                    startSeq, ordinal, text,
                    first = ordinal == 0, last = last,
                    // Attachments sit under the last slice, below the text they
                    // belong to.
                    attachments = if (last) item.attachments else emptyList(),
                    gap = if (ordinal == 0) spaceBefore else 0.dp,
                )
            }
            return@forEachIndexed
        }

        if (item is TranscriptItem.AssistantMsg) {
            // A reply is broken up once it has settled or is no longer the last
            // row, and only when its parse is ready; otherwise it stays one row.
            val split = splitWanted(item, rowIndex, rows.lastIndex) && replies.splitReady(item.text)
            if (split) {
                val startSeq = row.startSeq
                var ordinal = 0

                // The first unit of the row takes the row's spacing, the rest their own.
                fun gap(inside: Dp): Dp = if (ordinal == 0) spaceBefore else inside

                replies.partsOf(item.text).forEach { part ->
                    when (part) {
                        is MessagePart.Prose -> {
                            // Reset for each prose part, so the first piece after a memory note is
                            // spaced as if nothing came before it.
                            var previous: Piece? = null
                            replies.piecesOf(part.text).forEach { piece ->
                                units += TranscriptUnit.Block(
                                    startSeq, ordinal, part.text, piece,
                                    gap = gap(gapBefore(previous, piece)),
                                )
                                // Advanced only after the unit is added, so only the row's first
                                // unit gets the row's spacing.
                                ordinal++
                                previous = piece
                            }
                        }
                        is MessagePart.Remembered -> {
                            units += TranscriptUnit.Memory(
                                startSeq, ordinal, part,
                                gap = gap(BLOCK_SPACING),
                            )
                            ordinal++
                        }
                    }
                }
                return@forEachIndexed
            }
        }

        // Everything else is drawn as the row it already was.
        units += TranscriptUnit.Whole(row, spaceBefore)
    }

    // Units are built in row order so ordinals and spacing follow the unit before them; the list
    // is reversed once here, so the result comes back in reverse order as documented.
    units.reverse()
    reportDuplicateKeys(units)
    DebugStats.record("units flattened", System.nanoTime() - started)
    return units
}

private fun splitWanted(item: TranscriptItem.AssistantMsg, rowIndex: Int, last: Int): Boolean =
    item.settled || rowIndex != last

/**
 * Replies that should be split into blocks but whose parse is not ready yet.
 */
fun unwarmedReplies(rows: List<TranscriptRow>, replies: ParsedReplies): List<TranscriptItem> =
    rows.mapIndexedNotNull { rowIndex, row ->
        val item = (row as? TranscriptRow.Single)?.item as? TranscriptItem.AssistantMsg
        // Same test as the split in transcriptUnits minus readiness, so these are exactly the
        // replies drawn whole only because their parse is missing.
        item?.takeIf { splitWanted(it, rowIndex, rows.lastIndex) && !replies.splitReady(it.text) }
    }

/**
 * A user message longer than [USER_SPLIT_CHARS] is split into slices of about
 * [USER_CHUNK_CHARS], cut at line breaks.
 */
const val USER_SPLIT_CHARS = 4_000
private const val USER_CHUNK_CHARS = 1_000

/**
 * A message's words in pieces, cut at a line break near every
 * [USER_CHUNK_CHARS] characters.
 */
fun userChunks(text: String): List<String> {
    // Empty text gives no chunks.
    val chunks = ArrayList<String>()
    var from = 0
    while (from < text.length) {
        val remaining = text.length - from
        if (remaining <= USER_CHUNK_CHARS) {
            chunks += text.substring(from)
            break
        }
        val limit = from + USER_CHUNK_CHARS
        // The search runs back from the limit; a break at or before from is refused, so a chunk is
        // never empty and from always moves forward.
        val paragraph = text.lastIndexOf('\n', limit).takeIf { it > from }
        // With no break before the limit, the first break after it is taken, so a chunk can run
        // past USER_CHUNK_CHARS.
        val cut = paragraph ?: text.indexOf('\n', limit).takeIf { it >= 0 } ?: run {
            // No line break left: keep the rest whole rather than break a word.
            chunks += text.substring(from)
            break
        }
        chunks += text.substring(from, cut)
        // The newline at a cut belongs to no chunk. For 2,500 characters with breaks at 900 and
        // 1,800, the chunks are 900, 899 and 699 characters long.
        from = cut + 1
    }
    return chunks
}

/**
 * Two units sharing a key would give the list two items with one identity, so
 * every repeat is logged.
 */
private fun reportDuplicateKeys(units: List<TranscriptUnit>) {
    val seen = HashMap<Any, TranscriptUnit>()
    for (unit in units) {
        // The map keeps the newest holder of a key, so each repeat is logged against the unit just
        // before it.
        val earlier = seen.put(unit.key, unit)
        if (earlier != null) Log.w("ai-app", "duplicate unit key ${unit.key}: $earlier  AND  $unit")
    }
}

/**
 * A one-line description of what the list currently shows, for debugging.
 */
fun visibleUnits(units: List<TranscriptUnit>, visible: List<LazyListItemInfo>, first: Int): String {
    if (visible.isEmpty()) return "  nothing on screen"
    return "  on screen: " + visible.joinToString(", ") { info ->
        "${units.getOrNull(info.index - first).kind} ${info.size}px"
    }
}

// A unit's kind in words; null is an item that belongs to the list itself.
private val TranscriptUnit?.kind: String
    get() = when (this) {
        null -> "the list's own"
        is TranscriptUnit.Block -> if (piece.item == Piece.WHOLE_BLOCK) "reply block" else "list item"
        is TranscriptUnit.PeerHead -> if (open) "peer heading (open)" else "peer heading"
        is TranscriptUnit.PeerBlock -> "peer block"
        is TranscriptUnit.UserChunk -> "user slice"
        is TranscriptUnit.Memory -> "memory note"
        is TranscriptUnit.Whole -> when (val row = row) {
            is TranscriptRow.Tools -> "tool group"
            is TranscriptRow.Single -> row.item::class.simpleName ?: ""
        }
    }

/**
 * The index of the unit showing [ordinal] of the row starting at [seq]: the unit
 * with the highest ordinal not past it, else the row's first unit, else null.
 */
fun unitIndexFor(units: List<TranscriptUnit>, seq: Long, ordinal: Int): Int? {
    var best: Int? = null
    var bestOrdinal = -1
    units.forEachIndexed { index, unit ->
        if (unit.seq == seq && unit.ordinal <= ordinal && unit.ordinal > bestOrdinal) {
            best = index
            bestOrdinal = unit.ordinal
        }
    }
    return best ?: units.indexOfFirst { it.seq == seq }.takeIf { it >= 0 }
}
