package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The session's settings: its name, the size of its cached transcript with a reload, and the
 * render report and benchmark.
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
    onBenchmark: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember(title) { mutableStateOf(title) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Session settings") },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                )
                TextButton(
                    onClick = {
                        val chosen = name.value
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { saveSessionName(settings, sessionId, chosen) }
                                onRenamed(chosen)
                            } catch (e: ApiException) {
                                error.value = e.message
                            }
                        }
                    },
                    enabled = name.value.isNotBlank() && name.value != title,
                ) { Text("Rename") }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text(
                    "Cached transcript: " + (cachedBytes?.let { humanSize(it) ?: "empty" } ?: "…"),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onReload) { Text("Reload transcript") }
                TextButton(onClick = onCopyReport) { Text("Copy render report") }
                TextButton(onClick = onBenchmark) { Text("Run benchmark") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
