/*
 * Re-fetches the file on the IO dispatcher inside a coroutine launched in the given scope. It then
 * hands the draft to saveDocPane with the fetched text's sha256 as the expected hash. A failed
 * fetch or a non-text result ends the attempt without saving, setting saveError and clearing
 * conflict.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetches the latest version of the file and saves the draft against its
 * hash; refuses to save when the file is no longer text.
 */
fun reloadAndSave(
    settings: ServerSettings,
    target: FilesTarget,
    path: String,
    saveError: MutableState<String?>,
    conflict: MutableState<String?>,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    onDirty: (Boolean) -> Unit,
    onEditing: (Boolean) -> Unit,
    draft: MutableState<TextFieldValue>,
    state: MutableState<LoadState<FileContent>>,
) {
    scope.launch {
        val latest = try {
            // Only the fetch runs on the IO dispatcher; the state writes after it happen back in
            // the scope's own context.
            withContext(Dispatchers.IO) { fetchFile(settings, target.setup, path) }
        } catch (err: ApiException) {
            saveError.value = err.message
            conflict.value = null
            // Leaves only this coroutine, so saveDocPane is not reached.
            return@launch
        }
        // A Text result supplies its current sha256 as expected; any other FileContent kind is
        // refused.
        when (latest) {
            is FileContent.Text ->
                saveDocPane(
                    scope = scope,
                    saving = saving,
                    saveError = saveError,
                    path = path,
                    onDirty = onDirty,
                    onEditing = onEditing,
                    settings = settings,
                    target = target,
                    draft = draft,
                    state = state,
                    conflict = conflict,
                    expected = latest.sha256,
                )
            else -> {
                saveError.value =
                    "It is no longer a text file, so this app will not write over it."
                conflict.value = null
            }
        }
    }
}
