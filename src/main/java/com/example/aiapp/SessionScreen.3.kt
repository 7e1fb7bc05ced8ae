package com.example.aiapp

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds one section of the session screen's top-level helpers: loading older
// transcript pages, taking back a queued message, toggling expanded rows and running
// actions. It uses the members listed below, which are declared in other sections of the file.
//
// private fun transcriptOf(state: MutableState<List<TranscriptItem>>): List<TranscriptItem>
// private fun setTranscript(state: MutableState<List<TranscriptItem>>, list: List<TranscriptItem>)
// private fun setActionError(state: MutableState<String?>, s: String?)
// private fun peersOf(state: MutableState<Set<Long>>): Set<Long>
// private fun setPeers(state: MutableState<Set<Long>>, set: Set<Long>)
// private fun memoriesOf(state: MutableState<Set<String>>): Set<String>
// private fun setMemories(state: MutableState<Set<String>>, set: Set<String>)
// private fun setImage(state: MutableState<String?>, s: String?)
// private fun oldestSeqOf(state: MutableLongState): Long
// private fun setOldestSeq(state: MutableLongState, l: Long)
// private fun queuedOf(state: MutableState<List<QueuedMessage>>): List<QueuedMessage>
// private fun setQueued(state: MutableState<List<QueuedMessage>>, list: List<QueuedMessage>)
// private fun setHasOlder(state: MutableState<Boolean>, z: Boolean)
// private fun expanding(z: Boolean, state: SelectionState, function: () -> Unit)

/// Fetches and folds the next page of events *older* than the current one in one background hop and
/// prepends it. Returns whether anything was prepended; on an empty page [hasOlder] is cleared,
/// otherwise it stays set while the oldest loaded seq is above 1.
private suspend fun loadOlderPage(
    replies: ParsedReplies,
    oldest: MutableLongState,
    source: TranscriptSource,
    hasOlder: MutableState<Boolean>,
    transcriptState: MutableState<List<TranscriptItem>>,
    limit: Int = 40,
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
                page.fold(emptyList<TranscriptItem>()) { items, seeded ->
                    if (seeded.event is SessionEvent.UsageDelta) items else items.foldEvent(seeded)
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
    // If the page starts at seq 1 this sets hasOlder to false; a page starting at 41 keeps it
    // true.
    setHasOlder(hasOlder, oldestSeqOf(oldest) > 1)
    // The transcript is read again after the IO hop, so rows added while the page loaded are kept
    // behind the older ones.
    val folded = olderItems.joinPages(transcriptOf(transcriptState))
    replies.warm(folded)
    setTranscript(transcriptState, folded)
    return true
}

/// Take a queued message back by its id. The message stays in the queue here; a refusal is recorded
/// on it as its error, and a successful take-back clears that error.
private fun takeBack(
    scope: CoroutineScope,
    settings: ServerSettings,
    summary: SessionSummary,
    state: MutableState<List<QueuedMessage>>,
    messageId: String,
) {
    scope.launch {
        val failure =
            try {
                withContext(Dispatchers.IO) { takeBackRefusal(settings, summary, messageId) }
                null
            } catch (e: ApiException) {
                // Only ApiException is recorded on the message; a null message falls back to this
                // text.
                e.message ?: "this message could not be taken back"
            }
        // The queue is read again after the request, and only the matching id changes, so a
        // success clears an earlier error.
        setQueued(state, queuedOf(state).map { m -> if (m.id == messageId) m.copy(error = failure) else m })
    }
}


internal fun openImage(
    state: MutableState<String?>,
    url: String,
) {
    setImage(state, url)
}

/// Open or collapse a memories disclosure.
internal fun toggleMemory(
    state: MutableState<Set<String>>,
    clearSelection: Boolean,
    selection: SelectionState,
    uuid: String,
) = expanding(clearSelection, selection) {
    setMemories(state, if (memoriesOf(state).contains(uuid)) memoriesOf(state) - uuid else memoriesOf(state) + uuid)
}

private fun togglePeer(
    state: MutableState<Set<Long>>,
    clearSelection: Boolean,
    selection: SelectionState,
    peer: Long,
) = expanding(clearSelection, selection) {
    setPeers(state, if (peersOf(state).contains(peer)) peersOf(state) - peer else peersOf(state) + peer)
}

private fun act(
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
