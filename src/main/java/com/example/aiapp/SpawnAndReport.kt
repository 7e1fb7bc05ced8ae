package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run the blocking spawn off the main thread, then hand the created
 * session back to the caller. On failure the error is shown in
 * [spawnError] and [busy] is cleared.
 */
suspend fun spawnAndReport(
    onSpawned: (SessionSummary) -> Unit,
    settings: ServerSettings,
    setup: Setup,
    chosen: Provider,
    isLlama: Boolean,
    title: MutableState<String>,
    modelKey: MutableState<String>,
    model: MutableState<String>,
    isClaude: Boolean,
    cwd: MutableState<String>,
    permissionMode: MutableState<String>,
    contextSize: MutableState<String>,
    temperature: MutableState<String>,
    spawnError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The spawn blocks on network I/O, so it runs on the IO dispatcher.
        val session = withContext(Dispatchers.IO) {
            spawnFromForm(
                settings, setup, chosen, isLlama, title, modelKey, model,
                isClaude, cwd, permissionMode, contextSize, temperature,
            )
        }
        // Busy is left set on success, and the caller takes over from here.
        onSpawned(session)
    } catch (e: ApiException) {
        // Only ApiException is caught; other exceptions, including cancellation, propagate with
        // busy still true.
        spawnError.value = e.message
        busy.value = false
    }
}
