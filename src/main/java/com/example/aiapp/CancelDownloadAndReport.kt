/*
 * Cancels a download on the IO dispatcher and writes the result into a shared error state.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelDownloadAndReport(
    settings: ServerSettings,
    download: Download,
    actionError: MutableState<String?>
) {
    val failure = runCatching {
        withContext(Dispatchers.IO) { cancelDownload(settings, download.key) }
    }.exceptionOrNull()
    // Success stores null, which clears any error left by an earlier action; a failure with no
    // message also stores null.
    actionError.value = failure?.message
}
