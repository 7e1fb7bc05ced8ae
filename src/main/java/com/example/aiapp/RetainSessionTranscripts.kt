/*
 * After a list load, evicts cached transcripts for every session id not present in the loaded
 * list.
 */
package com.example.aiapp

import kotlinx.coroutines.CoroutineScope

internal class RetainSessionTranscripts(
    private val transcriptCache: TranscriptCache,
    private val loaded: LoadState.Loaded<List<SessionSummary>>
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        transcriptCache.retainOnly(loaded.value.map { it.id }.toSet())
    }
}
