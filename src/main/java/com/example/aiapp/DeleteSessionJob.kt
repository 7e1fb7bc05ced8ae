/*
 * Deletes one session and reconciles the shared UI state. The IO work runs on the IO dispatcher,
 * then the session is dropped from the loaded list, or an error message is recorded under its id.
 * The id is removed from the in-progress set whatever the outcome.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSessionJob(
    private val session: SessionSummary,
    private val settings: ServerSettings,
    private val transcriptCache: TranscriptCache,
    private val alsoDeleteForeign: MutableState<Boolean>,
    private val listState: MutableState<LoadState<List<SessionSummary>>>,
    private val deleteErrors: MutableState<Map<String, String>>,
    private val deleting: MutableState<Set<String>>
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            try {
                // Suspends until both the delete and the purge finish; only after that is the list
                // touched.
                withContext(Dispatchers.IO, DeleteSessionIoBlock(settings, session, transcriptCache, alsoDeleteForeign)::invoke)
                val loaded = listState.value
                if (loaded is LoadState.Loaded) {
                    // Filters the current snapshot instead of refetching; if the state is not
                    // Loaded, it is left unchanged.
                    listState.value = LoadState.Loaded(loaded.value.filter { it.id != session.id })
                }
            } catch (error: ApiException) {
                // Only ApiException is caught, and other exceptions propagate after the finally
                // block. A null message falls back to the default text, and a repeat failure
                // overwrites the earlier entry.
                deleteErrors.value =
                    deleteErrors.value +
                        (session.id to (error.message ?: "Delete failed"))
            }
        } finally {
            // The session is no longer in progress, whatever the outcome
            deleting.value = deleting.value - session.id
        }
    }
}
