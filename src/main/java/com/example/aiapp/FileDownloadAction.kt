package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FileDownloadAction(
    private val scope: CoroutineScope,
    private val settings: ServerSettings,
    private val repo: RemoteRepo,
    private val file: RemoteFile,
    private val actionError: MutableState<String?>,
    private val modelsState: MutableState<LoadState<Models>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Every failure is caught here, and its message (or a fallback) goes to actionError; a
            // success clears the error to null.
            val result = runCatching { withContext(Dispatchers.IO) { startDownload(settings, repo.id, file.path) } }
            actionError.value = result.exceptionOrNull()?.let { it.message ?: "Start failed" }
            // Models reload after both success and failure.
            reloadModels(settings, modelsState)
        }
    }
}
