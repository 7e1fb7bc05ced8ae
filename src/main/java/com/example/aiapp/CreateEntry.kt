package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings

/**
 * Creates what the dialog describes: a folder when [isDirectory] is set,
 * otherwise a file.
 */
suspend fun createEntry(
    settings: ServerSettings,
    setup: String,
    path: String,
    isDirectory: MutableState<Boolean>,
) {
    // Read once per call, so toggling the flag afterwards does not change what is created.
    if (isDirectory.value) {
        createDir(settings, setup, path)
    } else {
        createFile(settings, setup, path)
    }
}
