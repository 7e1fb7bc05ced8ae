/*
 * Saves the session's scroll anchor each time an (index, offset, user-scrolled) triple arrives,
 * and skips this while a restore is in progress.
 */
package com.example.aiapp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class SessionScrollAnchorCollector(private val context: Context, private val summary: SessionSummary, private val restoring: MutableState<Boolean>, private val currentUnits: State<List<TranscriptUnit>>) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        if (restoring.value) {
            return
        }
        val index = value.first
        val offset = value.second
        val fromUser = value.third
        val sessionId = summary.id
        var anchor: ScrollAnchor? = null
        if (fromUser) {
            // Only user scrolls keep an anchor, and all other cases save null. The unit is read at
            // index minus one, so list index 3 refers to unit 2. Index 0 or an index past the end
            // gives no anchor.
            val unit = currentUnits.value.getOrNull(index - 1)
            if (unit != null) {
                anchor = ScrollAnchor(unit.seq, offset, unit.ordinal)
            }
        }
        saveScrollAnchor(context, sessionId, anchor)
    }
}
