/*
 * Connects a TranscriptSource's follow call to the caller's Compose state. The resume point is
 * read once from lastSeq. The two plain callbacks and the trailing event lambda then write into
 * the same state holders that were passed in, so whichever one runs later sees the earlier
 * changes.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicLong

/**
 * Follows the live stream from [lastSeq]: clears the stream error,
 * drops the loaded transcript when asked to, and applies each event.
 */
fun followStream(
    source: TranscriptSource,
    lastSeq: AtomicLong,
    streamError: MutableState<String?>,
    replies: ParsedReplies,
    items: MutableState<List<TranscriptItem>>,
    held: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    contextTokens: MutableState<Long?>,
    model: MutableState<String?>,
    permissionMode: MutableState<String>,
    status: MutableState<String>,
    compactingSince: MutableState<Double?>,
    atNewest: State<Boolean>,
) {
    // The start sequence is a snapshot taken at this call. The same AtomicLong is then handed to
    // applyEvent along with every event.
    source.follow(
        lastSeq.get(),
        { streamError.value = null },
        { dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands) },
    ) { event ->
        applyEvent(
            lastSeq, contextTokens, model, permissionMode, status,
            compactingSince, atNewest, held, oldestSeq, moreHistory,
            queued, waitingCommands, items, event,
        )
    }
}
