package com.example.aiapp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Once a true value arrives, drains the [held] events and records each of
 * them into the transcript state.
 */
class HeldEventsCollector<T>(
    private val held: MutableState<List<SeqEvent>>,
    private val oldestSeq: MutableLongState,
    private val moreHistory: MutableState<Boolean>,
    private val queued: MutableState<List<QueuedMessage>>,
    private val waitingCommands: MutableState<List<Pair<String, String>>>,
    private val items: MutableState<List<TranscriptItem>>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast throws unless each value is a Boolean, and false values are ignored.
        if (!(value as Boolean)) return
        val drained = held.value
        // held is emptied before replay. The loop walks the snapshot taken just above.
        held.value = emptyList()
        for (sev in drained) {
            recordEvent(oldestSeq, moreHistory, queued, waitingCommands, items, sev)
        }
    }
}
