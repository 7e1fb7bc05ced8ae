/*
 * Runs each edit as its own server call, so changing the name, the notify flag or the folder never
 * sends the other values along. A one-off effect fetches the current notify flag and folder on an
 * IO thread. Each button or switch passes a suspend call to save. On success, save clears the
 * shared error and updates local state or tells the caller; on an ApiException, the message lands
 * in that same error state under the fields. Reload, report and benchmark go straight to the
 * caller's callbacks.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The session's settings: its name, notifications and working folder (read fresh from the server
 * when the dialog opens), the size of its cached transcript with a reload, and the render report
 * and benchmark.
 */
@Composable
fun SessionSettingsDialog(
    settings: ServerSettings,
    sessionId: String,
    title: String,
    onRenamed: (String) -> Unit,
    cachedBytes: Long?,
    onReload: () -> Unit,
    onDismiss: () -> Unit,
    onCopyReport: () -> Unit,
    onRunBenchmark: () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, so a save still running then is
    // cancelled and its done step never runs.
    val scope = rememberCoroutineScope()
    // Keyed on title, so a new title from the caller (such as one applied after onRenamed) resets
    // the field and drops any unsaved edit.
    val name = remember(title) { mutableStateOf(title) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null until the fetch succeeds, which keeps the switch hidden while loading and after a
    // failed load.
    val notify = remember { mutableStateOf<Boolean?>(null) }
    // cwd holds the typed text and shownCwd the folder last known to the server. Move is enabled
    // only while they differ.
    val cwd = remember { mutableStateOf("") }
    val shownCwd = remember { mutableStateOf("") }
    // Runs once per sessionId. A null folder from the server becomes an empty string in both
    // fields, so Move stays disabled until something is typed.
    LaunchedEffect(sessionId) {
        try {
            val fresh = withContext(Dispatchers.IO) { fetchFreshSession(settings, sessionId) }
            notify.value = fresh.notify
            cwd.value = fresh.cwd.orEmpty()
            shownCwd.value = fresh.cwd.orEmpty()
        } catch (e: ApiException) {
            error.value = e.message
        }
    }
    // Runs one change on the IO dispatcher, showing its refusal under the fields.
    fun save(change: suspend () -> Unit, done: () -> Unit) {
        // done runs back on the scope's context after the IO work returns, and the error is
        // cleared only when the change did not throw.
        scope.launch {
            try {
                withContext(Dispatchers.IO) { change() }
                error.value = null
                done()
            } catch (e: ApiException) {
                error.value = e.message
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Session settings") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                // chosen is captured at click time, so typing during the save changes neither what
                // is sent nor what onRenamed receives. For example, with title "Chat", typing
                // "Chat" or "  " keeps the button disabled.
                TextButton(
                    onClick = {
                        val chosen = name.value
                        save({ saveSessionName(settings, sessionId, chosen) }, { onRenamed(chosen) })
                    },
                    enabled = name.value.isNotBlank() && name.value != title,
                ) { Text("Rename") }
                // The switch keeps showing the old value until the server accepts. Only then does
                // done set notify to wanted; on a refusal it stays put and the error appears.
                notify.value?.let { on ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Notifications", Modifier.weight(1f))
                        Switch(
                            checked = on,
                            onCheckedChange = { wanted ->
                                save({ saveSessionNotify(settings, sessionId, wanted) }, { notify.value = wanted })
                            },
                        )
                    }
                }
                OutlinedTextField(
                    value = cwd.value,
                    onValueChange = { cwd.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Working folder") },
                    singleLine = true,
                )
                // On success only shownCwd moves to chosen, which disables Move again until the
                // field is edited.
                TextButton(
                    onClick = {
                        val chosen = cwd.value
                        save({ moveSessionCwd(settings, sessionId, chosen) }, { shownCwd.value = chosen })
                    },
                    enabled = cwd.value.isNotBlank() && cwd.value != shownCwd.value,
                ) { Text("Move") }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A null cachedBytes shows "…", meaning not yet known. A value for which humanSize
                // returns null shows "empty".
                Text(
                    "Cached transcript: " + (cachedBytes?.let { humanSize(it) ?: "empty" } ?: "…"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // These three only forward to the caller's callbacks; the dialog itself does no
                // work for them.
                TextButton(onClick = onReload) { Text("Reload transcript") }
                TextButton(onClick = onCopyReport) { Text("Copy render report") }
                TextButton(onClick = onRunBenchmark) { Text("Run benchmark") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
