/*
 * Fetches the session list with the given server settings and wraps the result as a loaded state
 * for the caller to publish.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

internal class FetchSessionsJob(
    private val settings: ServerSettings
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): LoadState.Loaded<List<SessionSummary>> = LoadState.Loaded(fetchSessions(settings))
}
