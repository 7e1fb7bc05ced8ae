package com.example.aiapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.atomic.AtomicLong
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextRange
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
// Paging and timing constants for the session screen.
private const val HISTORY_PAGE = 40
internal const val HISTORY_SCREENS = 6
private const val ONE_TAP_MS = 250L

internal const val RESTORE_PAGE_CUSHION = 400
internal const val RESTORE_PAGE_MAX = 4000

// Size of the loading spinner.
private val LOADING_SPINNER = 48.dp

// Measured height of a composable, kept across recompositions.
private class LastHeight { var value: Int? = null }

// While hold.key == key, the next height change after the first measurement
// is reported with its delta, then the hold is consumed.
@Composable
internal fun Modifier.holdTopEdge(
    key: Any?,
    hold: TopEdgeHold,
    onResize: (delta: Int) -> Unit,
): Modifier {
    val last = remember { LastHeight() }
    return onSizeChanged(remember(last, hold, key, onResize) {
        { size ->
            val previous = last.value
            // Updated on every measurement, even without a matching hold, so a delta covers only
            // the latest change; e.g. 300 then 360 reports 60.
            last.value = size.height
            if (previous != null && previous != size.height && hold.key == key) {
                // Cleared before calling onResize, so one hold reports at most one delta.
                hold.key = null
                onResize(size.height - previous)
            }
        }
    })
}

private fun getTranscriptItems(state: MutableState<List<TranscriptItem>>): List<TranscriptItem> = state.value

private fun getStatusState(state: MutableState<String>): String = state.value

private fun getContextValue(state: MutableState<Long?>): Long? = state.value

private fun getStatusTs(state: MutableState<Double?>): Double? = state.value

private fun getLastSeq(state: MutableState<Long?>): Long? = state.value

private fun getDraftText(state: MutableState<String>): String = state.value

private fun getDraftFilter(state: MutableState<String>): String = state.value

private fun getPendingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getInputValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun getLastCwd(state: MutableState<String>): String = state.value

private fun getLastBranch(state: MutableState<String>): String = state.value

private fun getSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun getExpandedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun getCollapsedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun getSeenSeqs(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun getHiddenKeys(state: MutableState<Set<String>>): Set<String> = state.value

private fun getSearchQuery(state: MutableState<String>): String = state.value

private fun getRecentCommands(state: MutableState<List<String>>): List<String> = state.value

private fun getSessionTitle(state: MutableState<String>): String = state.value

private fun getSelectedModel(state: MutableState<String>): String = state.value

private fun getPermissionMode(state: MutableState<String>): String = state.value

private fun getPinnedFiles(state: MutableState<List<String>>): List<String> = state.value

internal fun getPendingCount(state: MutableIntState): Int = state.intValue

internal fun getAtBottom(state: MutableState<Boolean>): Boolean = state.value

internal fun setAtBottom(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReplaying(state: MutableState<Boolean>): Boolean = state.value

private fun setReplaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getQueuedMessages(state: MutableState<List<QueuedMessage>>): List<QueuedMessage> = state.value

private fun getQueuedCommands(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

internal fun getSending(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowSettings(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getStreaming(state: MutableState<Boolean>): Boolean = state.value

internal fun setStreaming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConnected(state: MutableState<Boolean>): Boolean = state.value

internal fun setConnected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getPendingEvents(state: MutableState<List<SeqEvent>>): List<SeqEvent> = state.value

private fun getVisibleCount(state: MutableIntState): Int = state.intValue

// Resets all folded transcript state, the reply buffer, pending events and both queues so
// events can be folded again from scratch.

internal fun dropLoadedTranscript(
    replies: ParsedReplies,
    transcript: MutableState<List<TranscriptItem>>,
    pendingEvents: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queuedMessages: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
) {
    setTranscriptItems(transcript, emptyList())
    replies.clear()
    setPendingEvents(pendingEvents, emptyList())
    setOldestSeq(oldestSeq, 0L)
    // This is only a placeholder until the next recordEvent call, which overwrites it from the first
    // event's seq.
    setHasOlder(moreHistory, true)
    setQueuedMessages(queuedMessages, emptyList())
    setQueuedCommands(queuedCommands, emptyList())
}

// Folds one event into the transcript and the queued message/command lists. The first
// recorded seq is remembered, and whether it came after seq 1.

internal fun recordEvent(
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queuedMessages: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // An oldestSeq of 0 means nothing has been recorded yet, so only the first event sets it. An
    // event with seq 0 leaves it at 0, and the next event is then treated as the first again.
    if (oldestSeqOf(oldestSeq) == 0L) {
        setOldestSeq(oldestSeq, event.seq)
        // moreHistory stays true when recording starts after seq 1. Example: a first seq of 40
        // gives true, and a first seq of 1 gives false.
        setHasOlder(moreHistory, event.seq > 1L)
    }
    // Removal filters by id, so an unknown id leaves the list unchanged, and a duplicated
    // MessageQueued id is removed in one step.
    when (val ev = event.event) {
        is SessionEvent.MessageQueued ->
            setQueuedMessages(queuedMessages, getQueuedMessages(queuedMessages) + QueuedMessage(ev.id, ev.text, ev.attachments))
        is SessionEvent.UserMessage ->
            setQueuedMessages(queuedMessages, getQueuedMessages(queuedMessages).filterNot { it.id == ev.id })
        is SessionEvent.MessageDropped ->
            setQueuedMessages(queuedMessages, getQueuedMessages(queuedMessages).filterNot { it.id == ev.id })
        is SessionEvent.CommandQueued ->
            setQueuedCommands(queuedCommands, getQueuedCommands(queuedCommands) + (ev.id to ev.text))
        is SessionEvent.CommandSent ->
            setQueuedCommands(queuedCommands, getQueuedCommands(queuedCommands).filterNot { it.first == ev.id })
        else -> {}
    }
    // Every event is folded, including the queue events handled above.
    setTranscriptItems(transcript, foldEvent(getTranscriptItems(transcript), event))
}

// Applies one event to the status state (context size, model, permission mode, status), then
// records it directly when the list is at its newest end and nothing is pending; otherwise it is
// appended to the pending events. Usage deltas only update the context size.

internal fun applyEvent(
    lastSeq: AtomicLong,
    context: MutableState<Long?>,
    selectedModel: MutableState<String?>,
    permissionMode: MutableState<String>,
    statusState: MutableState<String>,
    statusTs: MutableState<Double?>,
    atNewest: State<Boolean>,
    pendingEvents: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queuedMessages: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // This is set before the early return, so usage deltas also advance it.
    lastSeq.set(event.seq)
    // The context size is updated for every event, including usage deltas that are never recorded.
    setContextValue(context,
        contextAfter(getContextValue(context), event.event))
    // A usage delta returns here and never reaches the transcript or the pending events.
    when (val ev = event.event) {
        is SessionEvent.UsageDelta -> return
        is SessionEvent.Settings -> {
            // A null field keeps the current model or permission mode.
            ev.model?.let { setSelectedModel(selectedModel, it) }
            ev.permissionMode?.let { setPermissionMode(permissionMode, it) }
        }
        is SessionEvent.Status -> {
            // Preserve the first "compacting" instant for the whole burst; any other
            // status ends it.
            val start = if (ev.state != "compacting") null
                        else if (getStatusState(statusState) == "compacting") getStatusTs(statusTs) else event.ts
            // Example: compacting at ts 10, then compacting at ts 12, keeps 10. A following idle
            // status resets it to null.
            setStatusTs(statusTs, start)
            setStatusState(statusState, ev.state)
        }
        else -> {}
    }
    // Once anything is pending, later events are also appended so that they keep seq order behind
    // it. Recording directly would let them overtake the pending events.
    if (getAtNewest(atNewest) && getPendingEvents(pendingEvents).isEmpty()) {
        recordEvent(oldestSeq, moreHistory, queuedMessages, queuedCommands, transcript, event)
    } else {
        setPendingEvents(pendingEvents, getPendingEvents(pendingEvents) + event)
    }
}

// While a selection is active a tap only clears it.
internal fun expanding(clearSelection: Boolean, selection: SelectionState, toggle: () -> Unit) {
    if (clearSelection) selection.clear() else toggle()
}

// Runs the toggle, first holding the row at the top edge when the last touch was on it and high.
internal fun toggleAnchored(
    touch: LastTouch,
    hold: TopEdgeHold,
    clearSelection: Boolean,
    selection: SelectionState,
    row: TranscriptRow,
    toggle: () -> Unit,
) = expanding(clearSelection, selection) {
    // The hold key is set before the toggle runs, so the toggle already sees the row held.
    if (touch.key == row.key && touch.high) hold.key = row.key
    toggle()
}

// Start seq of the last grouped row that begins at or before [anchor]; null when that is the
// first row or there is none.
internal fun anchorRow(state: MutableState<List<TranscriptItem>>, anchor: Long): Long? {
    val rows = groupToolRuns(getTranscriptItems(state))
    // Both -1 (no row starts at or before the anchor) and 0 (only the first row does) become null.
    // Example: with start seqs [1, 5, 9], anchor 7 gives index 1 and returns 5, while anchor 3
    // gives index 0 and returns null.
    val index = rows.indexOfLast { it.startSeq <= anchor }.takeIf { it > 0 }
    return index?.let { rows[it].startSeq }
}

/// Fetches and folds the next page of events *older* than the current one in one background hop and
/// prepends it. Returns whether anything was prepended; on an empty page [hasOlder] is cleared,
/// otherwise it stays set while the oldest loaded seq is above 1.
internal suspend fun loadOlderPage(
    replies: ParsedReplies,
    oldest: MutableLongState,
    source: TranscriptSource,
    hasOlder: MutableState<Boolean>,
    transcriptState: MutableState<List<TranscriptItem>>,
    limit: Int = HISTORY_PAGE,
    coalesce: Boolean = true,
): Boolean {
    // A zero cursor returns early with no fetch and leaves hasOlder as it is.
    if (oldestSeqOf(oldest) == 0L) return false
    val page =
        withContext(Dispatchers.IO) {
            val page = source.page(oldestSeqOf(oldest), limit, coalesce)
            // An empty page becomes null so the caller can clear hasOlder outside the IO block.
            if (page.isEmpty()) return@withContext null
            // The fold runs on the IO dispatcher, and UsageDelta events are dropped so they add no
            // rows.
            val items =
                page.fold(emptyList<TranscriptItem>()) { items, event ->
                    if (event.event is SessionEvent.UsageDelta) items else foldEvent(items, event)
                }
            // The first event's seq becomes the new cursor for the next older fetch.
            page.first().seq to items
        }
    if (page == null) {
        setHasOlder(hasOlder, false)
        return false
    }
    val (olderSeq, olderItems) = page
    setOldestSeq(oldest, olderSeq)
    // The transcript is read again after the IO hop, so rows added while the page loaded are kept
    // behind the older ones.
    val folded = joinPages(olderItems, getTranscriptItems(transcriptState))
    warm(replies, folded)
    setTranscriptItems(transcriptState, folded)
    // If the page starts at seq 1 this sets hasOlder to false; a page starting at 41 keeps it
    // true. It is set after the rows, since the pager that called this restarts when it changes.
    setHasOlder(hasOlder, oldestSeqOf(oldest) > 1)
    return true
}

/// Take a queued message back by its id. The message stays in the queue here; a refusal is recorded
/// on it as its error, and a successful take-back clears that error and calls [onTaken].
private fun takeBack(
    scope: CoroutineScope,
    settings: ServerSettings,
    summary: SessionSummary,
    state: MutableState<List<QueuedMessage>>,
    messageId: String,
    onTaken: () -> Unit,
) {
    scope.launch {
        val failure =
            try {
                withContext(Dispatchers.IO) { unqueueRefusedMessage(settings, summary, messageId) }
                null
            } catch (e: ApiException) {
                // Only ApiException is recorded on the message; a null message falls back to this
                // text.
                e.message ?: "this message could not be taken back"
            }
        // The queue is read again after the request, and only the matching id changes, so a
        // success clears an earlier error.
        setQueuedMessages(state, getQueuedMessages(state).map { m -> if (m.id == messageId) m.copy(refusal = failure) else m })
        if (failure == null) onTaken()
    }
}


internal fun openImage(
    state: MutableState<String?>,
    ref: String,
) {
    setImage(state, ref)
}

/// Open or collapse a memories disclosure.
internal fun toggleMemory(
    state: MutableState<Set<String>>,
    clearSelection: Boolean,
    selection: SelectionState,
    text: String,
) = expanding(clearSelection, selection) {
    setMemories(state, if (memoriesOf(state).contains(text)) memoriesOf(state) - text else memoriesOf(state) + text)
}

internal fun togglePeer(
    state: MutableState<Set<Long>>,
    clearSelection: Boolean,
    selection: SelectionState,
    peer: Long,
) = expanding(clearSelection, selection) {
    setPeers(state, if (peersOf(state).contains(peer)) peersOf(state) - peer else peersOf(state) + peer)
}

internal fun act(
    scope: CoroutineScope,
    state: MutableState<String?>,
    onDone: () -> Unit = {},
    action: () -> Unit,
) {
    scope.launch {
        try {
            withContext(Dispatchers.IO) { action() }
            // A success clears any error left by an earlier action.
            setActionError(state, null)
        } catch (e: ApiException) {
            setActionError(state, e.message)
        } finally {
            // Runs whether the action succeeded or failed.
            onDone()
        }
    }
}

/// Answer every pending question one at a time, then run [clearPending] whether or not that
/// succeeded; a failed answer stops the ones after it.
internal fun answerAll(
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    state: MutableState<String?>,
    answers: List<QuestionAnswer>,
    clearPending: () -> Unit,
) = act(scope, state, clearPending) {
    // Answers go out in list order, so a failure leaves earlier ones sent and skips the rest.
    answers.forEach { answerQuestion(settings, summary.id, it.questionId, it.answers) }
}

internal fun send(
    context: Context,
    summary: SessionSummary,
    draftState: MutableState<TextFieldValue>,
    attachments: MutableState<List<String>>,
    settings: ServerSettings,
    renameText: MutableState<String>,
    scope: CoroutineScope,
    actionError: MutableState<String?>,
) {
    val persistedDraft = getInputValue(draftState)
    val text = persistedDraft.text.trim()
    val files = readPendingAttachments(attachments)
    // Nothing to send when the trimmed text is empty and no attachment is pending.
    if (text.isEmpty() && files.isEmpty()) return
    // A slash command without attachments runs as a command; "/rename <name>"
    // also takes the new name over once the command went through.
    if (text.startsWith("/") && files.isEmpty()) {
        // A slash command with no attachments still clears the draft before it runs.
        writeDraft(draftState, atEnd(""))
        saveDraft(context, summary.id, "")
        // Only "/rename " followed by a non-blank name yields a name: "/rename  Notes" gives
        // "Notes", while "/rename" alone gives null but still runs as a command.
        val renameName = text.removePrefix("/rename ").trim().takeIf { text.startsWith("/rename ") && it.isNotEmpty() }
        act(scope, actionError) {
            runCommand(settings, summary.id, text)
            if (renameName != null) {
                // The new name is written only after runCommand returns, so a command that throws
                // leaves the rename text untouched.
                writeRenameText(renameText, renameName)
            }
        }
        return
    }
    writeDraft(draftState, atEnd(""))
    saveDraft(context, summary.id, "")
    // Attachments are cleared before sending; [files] already holds the captured tokens.
    writePendingAttachments(attachments, emptyList())
    act(scope, actionError) {
        sendMessage(settings, summary.id, text, files)
    }
}

internal fun attach(
    scope: CoroutineScope,
    context: Context,
    settings: ServerSettings,
    summary: SessionSummary,
    attachments: MutableState<List<String>>,
    actionError: MutableState<String?>,
    uri: Uri,
) {
    scope.launch {
        try {
            val token = withContext(Dispatchers.IO) { uploadAttachment(context, settings, summary, uri) }
            // Re-reads the list after the upload instead of reusing an earlier copy, so tokens
            // added by uploads that finished meanwhile are kept.
            writePendingAttachments(attachments, readPendingAttachments(attachments) + token)
            // A successful upload clears any earlier error; only ApiException is caught here.
            setActionError(actionError, null)
        } catch (e: ApiException) {
            setActionError(actionError, e.message)
        }
    }
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}


private fun readBenchmarkRunning(state: MutableState<Boolean>): Boolean = state.value

private fun readBenchmarkFrames(state: MutableIntState): Int = state.intValue

/** Build the render report, copy it to the clipboard, log it, and clear the side
 *  channels so the next capture starts empty. [extra] lines go into the report too. */
fun buildAndCopyReport(
    context: Context,
    rows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    listState: LazyListState,
    transcriptItems: MutableState<List<TranscriptItem>>,
    toolCallsOpen: MutableState<Set<String>>,
    groupsOpen: MutableState<Set<String>>,
    extra: List<String> = emptyList(),
) {
    val device = "device: " + Build.MODEL + " (" + Build.MANUFACTURER + "), " +
            "Android " + Build.VERSION.RELEASE + "\n" +
            "build: " + if (debuggable(context)) "debug" else "release"
    val summary = listOf(
        "  " + getTranscriptItems(transcriptItems).size + " events, " + rows.size + " rows, " + units.size + " units loaded",
        "  viewport " + listState.layoutInfo.viewportSize.height + "px, " +
                listState.layoutInfo.visibleItemsInfo.size + " units visible",
        visibleUnits(units, listState.layoutInfo.visibleItemsInfo, 1),
        "  " + readToolCallsOpen(toolCallsOpen).size + " tool calls and " +
                readOpenGroups(groupsOpen).size + " groups open",
    )
    val debug: List<String> = FrameStats.lines(context.refreshHz())
    val split: Pair<Long, Int> = FrameStats.drawPhase()
    val accounting = drawAccounting(split.first, split.second)
    val crash = lastCrash(context)
    val report = debugReport(device, summary, debug, accounting, crash, extra)
    context.copyToClipboard("ai-app render report", report)
    Log.i("ai-app", report)
    // Crash and frame counters are reset only after the report is copied and logged, so the next
    // capture starts from zero.
    clearCrash(context)
    FrameStats.reset()
    DebugStats.reset()
    Toast.makeText(context, "Copied render report", Toast.LENGTH_SHORT).show()
}

/**
 * Turn [showSettings] off and launch the benchmark in [scope].
 */
internal fun runBenchmarkClick(
    scope: CoroutineScope,
    showSettings: MutableState<Boolean>,
    context: Context,
    listState: LazyListState,
    rows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    transcriptItems: MutableState<List<TranscriptItem>>,
    toolCallsOpen: MutableState<Set<String>>,
    groupsOpen: MutableState<Set<String>>,
) {
    // Cleared before launch, so the settings dialog is already closed while the benchmark runs.
    setShowSettings(showSettings, false)
    scope.launch {
        runBenchmarkAndCopyReport(
            context, scope, listState, rows, units, transcriptItems, toolCallsOpen, groupsOpen,
        )
    }
}

/** Open the files at the session's working directory, or at home when it has none. */
internal fun openFiles(onOpenFiles: (FilesTarget) -> Unit, summary: SessionSummary) {
    // A blank working directory also falls back to "~".
    onOpenFiles(FilesTarget(summary.setup, summary.setupName, summary.cwd?.takeIf { it.isNotBlank() } ?: "~"))
}

@Composable
internal fun QueuedMessageList(
    queue: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    draftState: MutableState<TextFieldValue>,
) {
    // Queued commands and messages show as bubbles until they go out.
    val empty = getQueuedMessages(queue).isEmpty() && getQueuedCommands(queuedCommands).isEmpty()
    if (!empty) {
        Column(
            // Aligned to the list's right edge, one transcript gap below the rows above.
            modifier = Modifier.padding(top = TRANSCRIPT_SPACING),
            horizontalAlignment = Alignment.End
        ) {
            // Queued commands are listed before queued messages; only the second element of each
            // pair is shown.
            for (line in getQueuedCommands(queuedCommands)) {
                CommandBubble(line.second, true)
            }
            for (message in getQueuedMessages(queue)) {
                // This remember has no keys, so the edit callback keeps the [draftState] from its
                // first composition.
                val edit = remember { { text: String ->
                    draftState.value = draftState.value.copy(text = text, selection = TextRange(text.length))
                } }
                // A message taken back returns to the draft.
                UserBubble(settings, summary.id, message.text, message.attachments, {}, true, message.refusal, remember(scope, settings, summary, message) { {
                    takeBack(scope, settings, summary, queue, message.id) { edit(message.text) }
                } })
            }
        }
    }
}

@Composable
internal fun UserChunkRow(
    chunk: TranscriptUnit.UserChunk,
    settings: ServerSettings,
    sessionId: String,
    onOpenImage: (String) -> Unit
) {
    Column(
        Modifier.padding(start = 48.dp).cardPiece(   // indented: it's the sent side
            chunk.first, chunk.last,           // shape joins the cluster around it
            MaterialTheme.colorScheme.primaryContainer
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            chunk.text,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
        chunk.attachments.forEachIndexed { i, path ->
            if (i > 0 || chunk.text.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Attachment(settings, sessionId, path, onOpenImage)
        }
    }
}

@Composable
internal fun UserBubble(
    settings: ServerSettings,
    sessionId: String,
    text: String,
    attachments: List<String> = emptyList(),
    onOpenImage: (String) -> Unit,
    pending: Boolean = false,
    /** Refusal reason; non-null means the entry bounced. */
    refusal: String? = null,
    /** Present only when the entry is still queued unread: tapping takes it back. */
    onTakeBack: (() -> Unit)? = null
) {
    // The message reads as a rounded card at the end of the row, its width hugging the
    // content instead of spanning the whole chat row.
    Box(Modifier.fillMaxWidth()) {
        Card(
            modifier = Modifier.align(Alignment.CenterEnd).padding(start = 48.dp)
                .then(
                    // An unread message can be taken back with a tap.
                    if (onTakeBack != null) Modifier.clickable(onClick = onTakeBack)
                        .semantics { contentDescription = "Waiting to be read; tap to take it back" }
                    else Modifier
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (pending) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            if (text.isNotEmpty()) {
                Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            attachments.forEachIndexed { i, path ->
                if (i > 0 || text.isNotEmpty()) Spacer(Modifier.height(4.dp))
                Attachment(settings, sessionId, path, onOpenImage)
            }
            // A bounced prompt shows its reason right under the message it belongs to.
            refusal?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
private fun UserBubbleContent(
    text: String,
    queued: Boolean,
    attachmentRefs: List<String>,
    sendError: String?,
    settings: ServerSettings,
    sessionId: String,
    onViewImage: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Empty text is skipped so an attachment-only message has no blank line above its first
        // attachment.
        if (text.isNotEmpty()) {
            Text(
                text,
                color = if (queued) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // A gap goes only between stacked parts: the first attachment gets one only when text sits
        // above it, so an attachment-only bubble starts flush with its padding.
        attachmentRefs.forEachIndexed { i, ref ->
            if (i > 0 || text.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Attachment(settings, sessionId, ref, onViewImage)
        }
        if (sendError != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                sendError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/// Whether switching models asks first.
///
/// An exited session never asks. With a known context size, it asks only
/// when that size is above zero. Without one, it asks whenever there is
/// conversation after the last clear.
internal fun worthWarningAbout(
    status: String?,
    contextTokens: Long?,
    items: List<TranscriptItem>,
): Boolean =
    if (status == "exited") {
        false
    } else if (contextTokens != null) {
        // A known size of zero means there is nothing cached to lose, so it never asks, whatever
        // the transcript holds.
        contextTokens > 0
    } else {
        // No context size known: look for any items since the last clear.
        items.asReversed()
            .takeWhile { it !is TranscriptItem.ClearedNote }
            .isNotEmpty()
    }

@Composable
internal fun ModelSwitchWarning(
    from: String,
    to: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog and pressing Keep both call onDismiss, so only Switch confirms
    // the change.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Switch") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Keep $from") } },
        title = { Text("Switch to $to?") },
        // Explains that the next turn re-reads the whole conversation.
        text = {
            Text(
                "The session re-reads the whole conversation on its " +
                    "next turn: leaving $from drops the cached context, " +
                    "so that turn costs as much as the conversation is " +
                    "long. Nothing is lost -- it is read again, not " +
                    "forgotten.",
            )
        },
    )
}

/** The busy/idle indicator and context-size line of a session. */
@Composable
internal fun SessionStatusRow(
    status: String,
    compactingFor: Long?,
    contextTokens: Long?,
    modifier: Modifier = Modifier,
) {
    // Runs on every recomposition of this row, not once per status change.
    DebugStats.count("status row recomposed")
    Row(
        modifier = modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each branch gives exactly one child weight(1f), which takes the spare width and keeps
        // the context text pinned to the right edge.
        when (status) {
            "compacting" -> {
                Text(
                    text = compactingLabel(compactingFor),
                    color = commandColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                LinearProgressIndicator(
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = commandColor,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                )
            }
            "running" -> {
                CircularProgressIndicator(
                    modifier = Modifier.width(12.dp).height(12.dp),
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "working",
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Fills the gap that the label's weight fills in the other branches.
                Spacer(Modifier.weight(1f))
            }
            else -> {
                // Friendly labels for known states; anything else is shown as is.
                val label = when (status) {
                    "idle" -> "idle"
                    "awaitingInput" -> "your turn"
                    "exited" -> "exited"
                    "unknown" -> "can't tell"
                    else -> status
                }
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Null means no count is known and shows "context unknown"; a zero count still goes
        // through tokens().
        val contextText = contextTokens?.let { "context ${tokens(it)}" }
            ?: "context unknown"
        Text(
            text = contextText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun QuestionRow(
    question: TranscriptItem.QuestionCard,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The body takes a list, so the single card is wrapped; onAnswer is passed through
            // unchanged.
            AskUserQuestionBody(listOf(question), onAnswer)
        }
    }
}

/**
 * Collapsed selection after the last character, so the cursor sits at the end; for "abc" the range
 * is 3..3 and typing appends.
 */
internal fun atEnd(text: String): TextFieldValue =
    TextFieldValue(text, TextRange(text.length))

// Setters and readers of the screen's state that the helpers above use.
private fun <T> setTranscriptItems(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPendingEvents(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setQueuedMessages(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setQueuedCommands(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setContextValue(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedModel(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPermissionMode(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setStatusTs(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setStatusState(state: MutableState<T>, value: T) { state.value = value }
private fun getAtNewest(state: State<Boolean>): Boolean = state.value
private fun setActionError(state: MutableState<String?>, value: String?) { state.value = value }
private fun peersOf(state: MutableState<Set<Long>>): Set<Long> = state.value
private fun setPeers(state: MutableState<Set<Long>>, value: Set<Long>) { state.value = value }
internal fun memoriesOf(state: MutableState<Set<String>>): Set<String> = state.value
private fun setMemories(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setImage(state: MutableState<String?>, value: String?) { state.value = value }
private fun oldestSeqOf(state: MutableLongState): Long = state.longValue
private fun setOldestSeq(state: MutableLongState, value: Long) { state.longValue = value }
private fun setHasOlder(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun <T> writeDraft(state: MutableState<T>, value: T) { state.value = value }
private fun <T> readPendingAttachments(state: MutableState<T>): T = state.value
private fun <T> writePendingAttachments(state: MutableState<T>, value: T) { state.value = value }
private fun <T> writeRenameText(state: MutableState<T>, value: T) { state.value = value }
private fun <T> readToolCallsOpen(state: MutableState<T>): T = state.value
private fun <T> readOpenGroups(state: MutableState<T>): T = state.value
private fun debuggable(context: Context): Boolean =
    context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
