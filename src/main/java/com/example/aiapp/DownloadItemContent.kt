/*
 * Renders one row of the download list: invoke looks up the Download at index, pairs it with a
 * CancelDownloadAction sharing the scope, settings and error state, and hands both to
 * DownloadCard.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

class DownloadItemContent(
    private val items: List<Download>,
    private val coroutineScope: CoroutineScope,
    private val settings: ServerSettings,
    private val actionError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val download = items[index]
        // Keyed on scope, settings and download, so the action is rebuilt only when one of these
        // changes; actionError is not a key.
        val action = remember(coroutineScope, settings, download) {
            CancelDownloadAction(coroutineScope, settings, download, actionError)
        }
        DownloadCard(download, action)
    }
}
