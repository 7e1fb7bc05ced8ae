/*
 * Turns cancelling one download into a no-argument callback. Each call launches
 * cancelDownloadAndReport in the given scope and returns at once, so failures surface only through
 * actionError.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelDownloadAction(
    private val scope: CoroutineScope,
    private val settings: ServerSettings,
    private val download: Download,
    private val actionError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch { cancelDownloadAndReport(settings, download, actionError) }
    }
}
