/*
 * Watches list layout snapshots, records each visible row's measured height, and loads an older
 * history page when the rows still ahead of the view add up to too little. Measured sizes stay in
 * the shared map across emissions. loadingHistory stops a second load from starting while one runs
 * and is cleared after each outcome.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class HistoryPagingCollector(private val unitSizes: HashMap<Any, Int>, private val restoring: MutableState<Boolean>, private val moreHistory: MutableState<Boolean>, private val loadingHistory: MutableState<Boolean>, private val currentUnits: State<List<TranscriptUnit>>, private val replies: ParsedReplies, private val oldestSeq: MutableLongState, private val source: TranscriptSource, private val items: MutableState<List<TranscriptItem>>) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        val visible = value.visibleItemsInfo
        if (visible.isEmpty()) {
            return
        }
        for (row in visible) {
            unitSizes.put(row.key, row.size)
        }
        if (restoring.value || !moreHistory.value || loadingHistory.value) {
            return
        }
        val viewport = value.viewportSize.height
        if (viewport == 0) {
            return
        }
        val units = currentUnits.value
        // The average measured row size stands in for rows not yet measured: rows of 100 and 300
        // give 200. The map is not empty here because the visible rows were just recorded.
        val fallback = unitSizes.values.sum() / unitSizes.size
        // Only load more once less than six viewports of content remain past the last visible row.
        var ahead = 0L
        for (j in (visible.last().index) until units.size) {
            ahead += unitSizes[units.get(j).key] ?: fallback
            if (ahead >= viewport * HISTORY_SCREENS.toLong()) {
                return
            }
        }
        loadingHistory.value = true
        try {
            loadOlderPage(replies, oldestSeq, source, moreHistory, items)
        } catch (e: ApiException) {
            // A failed page load just ends this attempt.
        } catch (e: Throwable) {
            // Other failures, including cancellation, clear the flag before propagating.
            loadingHistory.value = false
            throw e
        }
        loadingHistory.value = false
    }
}
