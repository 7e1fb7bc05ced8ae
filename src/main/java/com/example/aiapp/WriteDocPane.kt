package com.example.aiapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings

/**
 * Writes the draft's current text to the file, passing [against] along with it.
 */
fun writeDocPane(
    settings: ServerSettings,
    target: FilesTarget,
    path: String,
    against: String,
    draft: MutableState<TextFieldValue>,
): Written = writeFile(settings, target.setup, path, draft.value.text, against)
