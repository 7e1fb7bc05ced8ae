/*
 * Clears the transcript in a fixed order: the cache purge runs on the IO dispatcher, then
 * in-memory state is dropped and the sequence counter restarts.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reset the transcript: purge the cache, drop the loaded transcript, mark not ready and bump the epoch.
suspend fun resetTranscript(lastSeq: AtomicLong, source: TranscriptSource, replies: ParsedReplies, items: MutableState<List<TranscriptItem>>, held: MutableState<List<SeqEvent>>, oldestSeq: MutableLongState, moreHistory: MutableState<Boolean>, queued: MutableState<List<QueuedMessage>>, waitingCommands: MutableState<List<Pair<String, String>>>, ready: MutableState<Boolean>, epoch: MutableIntState) {
    // withContext suspends until the purge finishes, so the in-memory reset only happens after the
    // cache is emptied.
    withContext(Dispatchers.IO) { source.cache.purge() }
    dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
    // Starting from 0 means no sequence from the dropped transcript is still recorded.
    lastSeq.set(0)
    ready.value = false
    // Bumping the epoch, for example from 3 to 4, gives anything reading epoch a new value after
    // each reset.
    epoch.intValue = epoch.intValue + 1
}
