/*
 * Reloads the document by passing all its arguments unchanged to fetchDocPane; it adds no steps of
 * its own and suspends for as long as that call does.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings

/**
 * Loads the document again from the server.
 */
suspend fun reloadDocPane(
    onDirty: (Boolean) -> Unit,
    state: MutableState<LoadState<FileContent>>,
    settings: ServerSettings,
    target: FilesTarget,
    path: String,
    draft: MutableState<TextFieldValue>,
) {
    fetchDocPane(
        onDirty = onDirty,
        state = state,
        settings = settings,
        target = target,
        path = path,
        draft = draft,
    )
}
