/*
 * Searches models using the query text read when this runs, on the IO dispatcher, and stores
 * either the results or a failed state in results.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSearchResults(
    settings: ServerSettings,
    query: MutableState<String>,
    results: MutableState<LoadState<List<RemoteRepo>>>
) {
    results.value = try {
        withContext(Dispatchers.IO) { LoadState.Loaded(searchModels(settings, query.value)) }
    } catch (error: ApiException) {
        LoadState.failed(error)
    }
}
