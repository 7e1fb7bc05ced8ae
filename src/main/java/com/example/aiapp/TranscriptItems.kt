package com.example.aiapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Folds session events into the transcript rows. Reply parsing runs on at
// most two threads.
private val parsingThreads = Dispatchers.Default.limitedParallelism(2)

// A tool call joins the run of the tool row right before it, unless either of
// them is an AskUserQuestion call; otherwise it starts a run keyed by its own id.
private fun runIdFor(items: List<TranscriptItem>, id: String, tool: String): String {
    val tail = items.lastOrNull() as? TranscriptItem.ToolRun ?: return id
    return if (tool == ASK_USER_QUESTION || tail.tool == ASK_USER_QUESTION) id else tail.runId
}

// Joins an older page (earlier) with the newer page that follows it (later).
fun joinPages(earlier: List<TranscriptItem>, later: List<TranscriptItem>): List<TranscriptItem> {
    // The joined message lands at the head of the later side and keeps the later message's seq and
    // settled flag.
    val (settled, open) = healSplitMessage(earlier, later)
    // Tool rows of the later page whose call already sits in the earlier page
    // are merged into that row instead of being appended a second time.
    val held = settled.filterIsInstance<TranscriptItem.ToolRun>().map { it.id }.toSet()
    val outcomes = open.filterIsInstance<TranscriptItem.ToolRun>()
        .associateBy { it.id }.filterKeys { it in held }
    // A merged row keeps the earlier seq, input and run id, takes output and done from the later
    // row, and keeps the asks and images of both, earlier first.
    val settledHead = settled.map {
        if (it is TranscriptItem.ToolRun)
            outcomes[it.id]?.let { out ->
                it.copy(
                    output = out.output, done = out.done,
                    asks = it.asks + out.asks, images = it.images + out.images
                )
            } ?: it
        else it
    }
    // Duplicates are dropped before adoptRun, so only a row new to the joined list can hand its
    // run id back across the boundary.
    val openTail = open.filterNot { it is TranscriptItem.ToolRun && it.id in outcomes }
    return adoptRun(settledHead, openTail) + openTail
}

// An assistant message split at the page boundary is joined back into one.
private fun healSplitMessage(
    earlier: List<TranscriptItem>, later: List<TranscriptItem>
): Pair<List<TranscriptItem>, List<TranscriptItem>> {
    val last = earlier.lastOrNull()
    val next = later.firstOrNull()
    if (last is TranscriptItem.AssistantMsg && next is TranscriptItem.AssistantMsg) {
        // Earlier text goes first: "Hel" then "lo" gives "Hello".
        return earlier.dropLast(1) to
            (listOf(next.copy(text = last.text + next.text)) + later.drop(1))
    }
    return earlier to later
}

// The trailing tool rows of the earlier page take the run id of the tool row
// that opens the later page, so the run continues across the boundary.
private fun adoptRun(
    earlier: List<TranscriptItem>, later: List<TranscriptItem>
): List<TranscriptItem> {
    val opening = later.firstOrNull() as? TranscriptItem.ToolRun ?: return earlier
    if (opening.tool == ASK_USER_QUESTION) return earlier
    val runId = opening.runId
    // An AskUserQuestion row or any non-tool row stops the walk back, so rows before it keep their
    // own run id.
    val tail = earlier.takeLastWhile { it is TranscriptItem.ToolRun && it.tool != ASK_USER_QUESTION }
    return if (tail.isEmpty()) earlier
    else earlier.dropLast(tail.size) + tail.map { (it as TranscriptItem.ToolRun).copy(runId = runId) }
}

// A peer message sent mid-turn is placed at the start position of its turn
// and splits the run it lands in.
private fun placePeerNote(
    items: List<TranscriptItem>,
    seq: Long,
    event: SessionEvent.PeerMessage
): List<TranscriptItem> {
    // Without a turn start the note is appended at its own seq.
    val start = event.turnStart ?: return items + TranscriptItem.PeerNote(seq, event.from, event.text)
    val note = TranscriptItem.PeerNote(start, event.from, event.text, seq)
    // The note goes before the first row newer than the turn start: with seqs 3, 5, 8 and a start
    // of 4 it lands between 3 and 5.
    val anchor = items.indexOfFirst { it.seq > start }
    if (anchor < 0) return items + note
    // Rows after the note that continue the run before it get a run of their own.
    val priorKey = (items.getOrNull(anchor - 1) as? TranscriptItem.ToolRun)?.runId
    return items.subList(0, anchor) + note + splitRun(items.subList(anchor, items.size), priorKey)
}

// The leading tool rows of the tail that belong to the run behind the note
// move to a new run keyed by the first of them.
private fun splitRun(
    tail: List<TranscriptItem>, priorKey: String?
): List<TranscriptItem> {
    val head = tail.firstOrNull() as? TranscriptItem.ToolRun ?: return tail
    // Rows that don't continue the run behind the note are left alone.
    if (priorKey == null || head.runId != priorKey) return tail
    val members = tail.takeWhile { it is TranscriptItem.ToolRun && it.runId == priorKey }
    // With priorKey "t2" and a tail of t7, t8 in run t2 and then a text row, t7 and t8 move to run
    // "t7" and the text row is kept.
    return members.map { (it as TranscriptItem.ToolRun).copy(runId = head.id) } + tail.drop(members.size)
}

fun foldEvent(items: List<TranscriptItem>, entry: SeqEvent): List<TranscriptItem> {
    val seq = entry.seq
    return when (val event = entry.event) {
        is SessionEvent.UserMessage ->
            items + TranscriptItem.UserMsg(seq, event.text, event.attachments)
        is SessionEvent.AssistantText -> {
            val last = items.lastOrNull()
            if (last is TranscriptItem.AssistantMsg) {
                // A text delta extends the reply in flight.
                items.dropLast(1) + last.copy(text = last.text + event.delta, settled = false)
            } else {
                // A new reply takes the seq of its first delta.
                items + TranscriptItem.AssistantMsg(seq, event.delta)
            }
        }
        is SessionEvent.ToolStart ->
            items + TranscriptItem.ToolRun(
                seq, event.id, runIdFor(items, event.id, event.tool), event.tool, event.input, "", false
            )
        is SessionEvent.ToolUpdate -> updateTool(items, event.id) { it.copy(output = event.output) }
        is SessionEvent.ToolEnd ->
            if (items.any { it is TranscriptItem.ToolRun && it.id == event.id }) {
                updateTool(items, event.id) { it.copy(output = event.output, done = true) }
            } else {
                // No start seen for this call: append a finished row.
                items + TranscriptItem.ToolRun(
                    seq, event.id, runIdFor(items, event.id, "tool"), "tool", input = "", output = event.output, done = true
                )
            }
        is SessionEvent.Question -> {
            val card = TranscriptItem.QuestionCard(
                seq, event.id, event.prompt, event.header, event.options, event.multiSelect, emptyList()
            )
            val about = event.about
            if (about != null && items.any { it is TranscriptItem.ToolRun && it.id == about }) {
                updateTool(items, about) { it.copy(asks = it.asks + card) }
            } else {
                // No host tool to attach to: the card stands as its own row.
                items + card
            }
        }
        is SessionEvent.Answered -> items.map { item ->
            when {
                item is TranscriptItem.QuestionCard && item.id == event.id ->
                    item.copy(answers = event.answers)
                // Cards stored in a tool row's asks are answered in place by card id.
                item is TranscriptItem.ToolRun && item.asks.any { it.id == event.id } ->
                    item.copy(asks = item.asks.map {
                        if (it.id == event.id) it.copy(answers = event.answers) else it
                    })
                else -> item
            }
        }
        is SessionEvent.PeerMessage -> placePeerNote(items, seq, event)
        is SessionEvent.CommandSent -> items + TranscriptItem.CommandRow(seq, event.text)
        is SessionEvent.CommandQueued -> items
        is SessionEvent.MessageQueued -> items
        is SessionEvent.MessageDropped -> items
        is SessionEvent.Settings -> items
        is SessionEvent.Status -> settleReply(items, event.state)
        is SessionEvent.Error -> items + TranscriptItem.ErrorMsg(seq, event.message)
        is SessionEvent.Image -> {
            val about = event.about
            if (about != null && items.any { it is TranscriptItem.ToolRun && it.id == about }) {
                // The image attaches to the tool row that produced it.
                updateTool(items, about) { it.copy(images = it.images + event.ref) }
            } else {
                items + TranscriptItem.ImageItem(seq, event.ref)
            }
        }
        is SessionEvent.Cleared -> // history cleared; mark the boundary
            items + TranscriptItem.ClearedNote(seq)
        is SessionEvent.Compacted -> // conversation condensed; mark it with the token counts
            items + TranscriptItem.CompactedNote(seq, event.preTokens, event.postTokens)
        is SessionEvent.Unknown -> items + TranscriptItem.Note(seq, "[${event.type}]")
        is SessionEvent.UsageDelta -> items
    }
}

// Once the session stops working, the reply in flight is marked settled.
private fun settleReply(items: List<TranscriptItem>, state: String): List<TranscriptItem> {
    if (!sessionWorking(state)) {
        val msg = items.lastOrNull() as? TranscriptItem.AssistantMsg
        // Only the last row is checked; an earlier unsettled reply stays unsettled.
        if (msg != null && !msg.settled) {
            return items.dropLast(1) + msg.copy(settled = true)
        }
    }
    return items
}

/**
 * Every row with the id is changed, so all copies of a repeated call id get the update.
 */
private fun updateTool(
    items: List<TranscriptItem>, id: String, change: (TranscriptItem.ToolRun) -> TranscriptItem.ToolRun
): List<TranscriptItem> =
    items.map { if (it is TranscriptItem.ToolRun && it.id == id) change(it) else it }

// Warms the parsed parts of every reply and peer note on the parsing threads,
// then marks each reply ready to be split.
suspend fun warm(replies: ParsedReplies, rows: List<TranscriptItem>) = withContext(parsingThreads) {
    val texts = rows.flatMap { item ->
        when (item) {
            is TranscriptItem.AssistantMsg -> replies.partsOf(item.text).map { it.text }
            is TranscriptItem.PeerNote -> listOf(item.text)
            else -> emptyList()
        }
    }
    if (texts.isNotEmpty()) replies.warm(texts)
    // Every reply is marked, even when there was no text to warm.
    rows.forEach { (it as? TranscriptItem.AssistantMsg)?.let { m -> replies.markSplitReady(m.text) } }
}
