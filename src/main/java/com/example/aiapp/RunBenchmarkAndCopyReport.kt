/*
 * Runs a benchmark and then builds and copies a report from its result plus the caller's
 * transcript state.
 */
package com.example.aiapp

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun runBenchmarkAndCopyReport(
    context: Context,
    scope: CoroutineScope,
    listState: LazyListState,
    rows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    itemsState: MutableState<List<TranscriptItem>>,
    expandedToolsState: MutableState<Set<String>>,
    expandedGroupsState: MutableState<Set<String>>,
) {
    // The report step needs rec, so the benchmark must finish before the report step starts.
    val rec = BenchRun.run(context, scope, listState)
    // The report step gets the same listState object the run used, along with the transcript lists
    // and state holders.
    buildAndCopyReport(context, rows, units, listState, itemsState, expandedToolsState, expandedGroupsState, rec)
}
