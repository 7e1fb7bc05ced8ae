package com.example.aiapp

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.atomic.AtomicLong

private fun getTranscriptItems(state: MutableState<List<TranscriptItem>>): List<TranscriptItem> = state.value

private fun getStatusState(state: MutableState<String>): String = state.value

private fun getContextValue(state: MutableState<Long?>): Long? = state.value

private fun getStatusTs(state: MutableState<Double?>): Double? = state.value

private fun getLastSeq(state: MutableState<Long?>): Long? = state.value

private fun getDraftText(state: MutableState<String>): String = state.value

private fun getDraftFilter(state: MutableState<String>): String = state.value

private fun getPendingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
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

internal fun setAtBottom(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getReplaying(state: MutableState<Boolean>): Boolean = state.value

private fun setReplaying(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getAppliedSeq(state: MutableLongState): Long = state.longValue

internal fun getLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getQueuedMessages(state: MutableState<List<QueuedMessage>>): List<QueuedMessage> = state.value

private fun getQueuedCommands(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

internal fun getSending(state: MutableState<Boolean>): Boolean = state.value

private fun setSending(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun getStreaming(state: MutableState<Boolean>): Boolean = state.value

internal fun setStreaming(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun getConnected(state: MutableState<Boolean>): Boolean = state.value

internal fun setConnected(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun getPendingEvents(state: MutableState<List<SeqEvent>>): List<SeqEvent> = state.value

private fun getVisibleCount(state: MutableIntState): Int = state.intValue

// Resets all folded transcript state, the reply buffer, pending events and both queues so
// events can be folded again from scratch.

internal fun dropLoadedTranscript(
    replies: ParsedReplies,
    transcript: MutableState<List<TranscriptItem>>,
    pendingEvents: MutableState<List<SeqEvent>>,
    appliedSeq: MutableLongState,
    sending: MutableState<Boolean>,
    queuedMessages: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
) {
    setTranscriptItems(transcript, emptyList())
    replies.clear()
    setPendingEvents(pendingEvents, emptyList())
    setAppliedSeq(appliedSeq, 0L)
    // This is only a placeholder until the next record call, which overwrites it from the first
    // event's seq.
    setSending(sending, true)
    setQueuedMessages(queuedMessages, emptyList())
    setQueuedCommands(queuedCommands, emptyList())
}

// Folds one event into the transcript and the queued message/command lists. The first
// recorded seq is remembered, and whether it came after seq 1.

internal fun record(
    appliedSeq: MutableLongState,
    sending: MutableState<Boolean>,
    queuedMessages: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // An appliedSeq of 0 means nothing has been recorded yet, so only the first event sets it. An
    // event with seq 0 leaves it at 0, and the next event is then treated as the first again.
    if (getAppliedSeq(appliedSeq) == 0L) {
        setAppliedSeq(appliedSeq, event.seq)
        // Sending stays true when recording starts after seq 1. Example: a first seq of 40 gives
        // true, and a first seq of 1 gives false.
        setSending(sending, event.seq > 1L)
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
// records it directly when the session is live and nothing is pending; otherwise it is appended
// to the pending events. Usage deltas only update the context size.

internal fun apply(
    al: AtomicLong,
    context: MutableState<Long?>,
    selectedModel: MutableState<String>,
    permissionMode: MutableState<String>,
    statusState: MutableState<String>,
    statusTs: MutableState<Double?>,
    liveSession: State<Boolean>,
    pendingEvents: MutableState<List<SeqEvent>>,
    appliedSeq: MutableLongState,
    sending: MutableState<Boolean>,
    queuedMessages: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // This is set before the early return, so usage deltas also advance it.
    al.set(event.seq)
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
    if (getLiveSession(liveSession) && getPendingEvents(pendingEvents).isEmpty()) {
        record(appliedSeq, sending, queuedMessages, queuedCommands, transcript, event)
    } else {
        setPendingEvents(pendingEvents, getPendingEvents(pendingEvents) + event)
    }
}

// While a selection is active a tap only clears it.
private fun expanding(z: Boolean, state: SelectionState, function: () -> Unit) {
    if (z) state.clear() else function()
}

// Runs the toggle, first holding the row at the top edge when the last touch was on it and high.
private fun toggleAnchored(
    touch: LastTouch,
    hold: TopEdgeHold,
    z: Boolean,
    state: SelectionState,
    row: TranscriptRow,
    function: () -> Unit,
) = expanding(z, state) {
    // The hold key is set before the toggle runs, so the toggle already sees the row held.
    if (touch.key == row.key && touch.high) hold.key = row.key
    function()
}

// Start seq of the last grouped row that begins at or before [anchor]; null when that is the
// first row or there is none.
private fun anchorRow(state: MutableState<List<TranscriptItem>>, anchor: Long): Long? {
    val rows = groupToolRuns(getTranscriptItems(state))
    // Both -1 (no row starts at or before the anchor) and 0 (only the first row does) become null.
    // Example: with start seqs [1, 5, 9], anchor 7 gives index 1 and returns 5, while anchor 3
    // gives index 0 and returns null.
    val index = rows.indexOfLast { it.startSeq <= anchor }.takeIf { it > 0 }
    return index?.let { rows[it].startSeq }
}
