package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Add a setup on the server, showing a busy message while it runs, record
 * any error, then reload the list.
 */
internal suspend fun addSetupAndReload(
    name: String,
    busy: MutableState<String?>,
    settings: ServerSettings,
    ssh: SshDetails,
    actionError: MutableState<String?>,
    state: MutableState<LoadState<List<Setup>>>,
) {
    busy.value = "Asking $name what it has…"
    val result = runCatching {
        withContext(Dispatchers.IO) { addSetup(settings, name, ssh) }
    }
    // A success stores null and clears an earlier error. A failure with no message also stores
    // null.
    actionError.value = result.exceptionOrNull()?.message
    busy.value = null
    // Reloads even when adding failed, after the busy message is cleared.
    reloadSetups(settings, state)
}
