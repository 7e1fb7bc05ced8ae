/*
 * Deletes a local model on the IO dispatcher, writes any failure message into actionError, then
 * reloads the model list into state.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteModelAndReload(
    settings: ServerSettings,
    model: LocalModel,
    actionError: MutableState<String?>,
    state: MutableState<LoadState<Models>>
) {
    val failure = runCatching {
        withContext(Dispatchers.IO) { deleteModel(settings, model.key) }
    }.exceptionOrNull()
    // Success writes null, so an earlier error is cleared before the reload starts.
    actionError.value = failure?.message
    // Refresh the model list whether or not the delete succeeded
    reloadModels(settings, state)
}
