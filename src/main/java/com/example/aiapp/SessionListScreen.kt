/*
 * Shows the server's sessions as a list that can be refreshed and deleted from, with a
 * confirmation dialog for deletes. A fetch runs on the IO dispatcher whenever reloadToken changes,
 * then hands its result to the transcript cache before the list shows it. Row state is kept in
 * shared mutable-state holders: per-id delete errors, in-flight delete ids and the session
 * awaiting confirmation. These holders are passed as objects to SessionItemContent and
 * DeleteSessionJob, so work that outlives the dialog can still update the screen.
 */
package com.example.aiapp

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SessionListScreen(
    settings: ServerSettings,
    reloadToken: Int,
    onOpen: (SessionSummary) -> Unit,
    onSpawn: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Each state is kept both as a holder and as a delegated var: the var is for reads and writes
    // here, and the holder is what other functions get so they can write back.
    val sessionsStateHolder = remember { mutableStateOf<LoadState<List<SessionSummary>>>(LoadState.Loading) }
    var sessionsState by sessionsStateHolder
    val pendingDeleteHolder = remember { mutableStateOf<SessionSummary?>(null) }
    var pendingDelete by pendingDeleteHolder
    // Maps a session id to the delete error shown on that row.
    val deleteErrorsHolder = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var deleteErrors by deleteErrorsHolder
    // Ids with a delete in flight.
    val deletingIdsHolder = remember { mutableStateOf<Set<String>>(emptySet()) }
    var deletingIds by deletingIdsHolder
    // Local transcript cache for this server.
    val context = LocalContext.current
    // Keyed on settings, so switching server builds a new cache rooted for that server.
    val transcripts = remember(settings) { TranscriptCache(cacheRoot(context, settings)) }

    fun refresh() {
        // Any list already shown is replaced by the spinner for the whole of a refresh.
        sessionsState = LoadState.Loading
        scope.launch {
            try {
                // The job's invoke is passed as the withContext block, so the fetch runs on the IO
                // dispatcher and its result comes back to this coroutine.
                val loaded = withContext(Dispatchers.IO, FetchSessionsJob(settings)::invoke)
                // Old delete errors are cleared only after a successful fetch; on an ApiException
                // they stay.
                deleteErrors = emptyMap()
                // The cache step gets the freshly loaded result before the list is published.
                withContext(Dispatchers.IO, RetainSessionTranscripts(transcripts, loaded)::invoke)
                sessionsState = loaded
            } catch (e: ApiException) {
                sessionsState = LoadState.failed(e)
            }
        }
    }

    // Runs on first composition and again each time reloadToken changes, so a caller forces a
    // reload by changing the token.
    LaunchedEffect(reloadToken) { refresh() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            when (val s = sessionsState) {
                is LoadState.Loading -> CircularProgressIndicator()
                is LoadState.Error -> Text(
                    s.message,
                    color = MaterialTheme.colorScheme.error
                )
                is LoadState.Loaded -> {
                    // The empty message sits above a LazyColumn that is still composed but has no
                    // items.
                    if (s.value.isEmpty()) {
                        Text(
                            "No sessions. Tap + to spawn one.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Descending on a Boolean puts true first, so sessions awaiting input lead and
                    // each group runs newest first. For example, an awaiting session idle a day
                    // comes before a running one active a minute ago.
                    val ordered = s.value.sortedWith(
                        compareByDescending<SessionSummary> { it.status == "awaitingInput" }
                            .thenByDescending { it.lastActivity }
                    )
                    // id is the key; two rows answering to one id crash the list.
                    LazyColumn {
                        // distinctBy keeps the first row for each id, which after the sort is the
                        // best-ranked one.
                        val shown = ordered.distinctBy { it.id }
                        if (shown.size != ordered.size) {
                            DebugStats.count("list items dropped for a repeated key")
                        }
                        items(shown.size, key = { SessionIdSelector()(shown[it]) }) { index ->
                            SessionItemContent(shown, onOpen, deleteErrorsHolder, deletingIdsHolder, pendingDeleteHolder)(this, index)
                        }
                    }
                }
            }
        }

        // Drawn after the Column inside the Box, so it floats over the list in the bottom-end
        // corner.
        FloatingActionButton(
            onClick = onSpawn,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(24.dp)
        ) {
            Text("+")
        }
    }

    // The dialog exists only while a session is pending. Dismissing it or pressing Cancel clears
    // that session.
    pendingDelete?.let { session ->
        val alsoDeleteTranscriptHolder = remember(session.id) { mutableStateOf(false) }
        var alsoDeleteTranscript by alsoDeleteTranscriptHolder
        // On confirm, the id joins deletingIds and its old error is dropped before the job starts,
        // so the row is disabled at once. The switch is handed over as its holder rather than its
        // value.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    deletingIds = deletingIds + session.id
                    deleteErrors = deleteErrors - session.id
                    // The delete runs off the list call and lands the result in the row.
                    // Gets the states themselves, so it can update the list, errors and in-flight
                    // ids after the dialog has closed.
                    scope.launch(block = DeleteSessionJob(
                        session, settings, transcripts, alsoDeleteTranscriptHolder,
                        sessionsStateHolder, deleteErrorsHolder, deletingIdsHolder
                    )::invoke)
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
            title = { Text("Delete \"${session.title}\"?") },
            text = {
                Column {
                    // Picks one of three warnings. The switch only matters when the session keeps
                    // its own transcript.
                    Text(
                        if (!session.keepsOwnTranscript) {
                            "Kills the process and deletes the conversation. Nothing else keeps a copy, so this can't be undone."
                        } else if (alsoDeleteTranscript) {
                            "Kills the process and deletes both copies of the conversation: this app's, and Claude Code's own transcript on the machine. Nothing keeps another, so this can't be undone."
                        } else {
                            "Stops the process and deletes this app's copy of the conversation, including any images, peer messages and commands recorded only here. Claude Code keeps its own transcript on the machine, so the conversation itself should still be there to import again."
                        }
                    )
                    // The switch is offered only here; for other sessions alsoDeleteTranscript
                    // stays false.
                    if (session.keepsOwnTranscript) {
                        Spacer(Modifier.height(16.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Delete Claude Code's transcript too",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(Modifier.width(12.dp))
                            Switch(
                                checked = alsoDeleteTranscript,
                                onCheckedChange = { alsoDeleteTranscript = it }
                            )
                        }
                    }
                }
            }
        )
    }
}

@Composable
fun SessionCard(
    session: SessionSummary,
    error: String?,
    deleting: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // The label is "deleting" only while this row's delete is in flight, otherwise null.
    BusyItem(if (deleting) "deleting" else null) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // A row mid-delete takes no clicks.
            .combinedClickable(enabled = !deleting, onClick = onClick, onLongClick = onLongClick)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    session.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                StatusText(session.status)
            }
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // Null parts are dropped before joining. For example, setupName "dev", no provider
                // and model m give "dev · " plus modelLabel(m), and if all three are null the
                // subtitle is empty.
                val subtitle = listOfNotNull(
                    session.setupName,
                    session.provider,
                    session.model?.let { modelLabel(it) }
                ).joinToString(" \u00b7 ")
                Text(
                    subtitle,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    relativeTime(session.lastActivity),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A row shows the message only when the map held an entry for its id.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    }
}

@Composable
fun StatusText(status: String) {
    // Known statuses get a fixed label and colour. Any other string is shown as it is, in the
    // muted colour.
    val (label, color) = when (status) {
        "running" -> "running" to runningColor
        "awaitingInput" -> "your turn" to awaitingColor
        "compacting" -> "compacting" to commandColor
        "exited" -> "exited" to MaterialTheme.colorScheme.onSurfaceVariant
        // An unknown status is shown as such rather than as finished.
        "unknown" -> "can't tell" to MaterialTheme.colorScheme.onSurfaceVariant
        else -> status to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // sessionWorking decides whether a small spinner in the label colour goes before the text.
        if (sessionWorking(status)) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = color,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Turns an epoch-seconds timestamp into a coarse age, using the largest unit that fits.
 */
fun relativeTime(epochSeconds: Double): String {
    val now = System.currentTimeMillis() / 1000.0
    // toLong truncates toward zero, so 59.9 seconds becomes 59. A timestamp in the future gives a
    // negative delta, which falls into "just now".
    val delta = (now - epochSeconds).toLong()
    return when {
        delta < 60 -> "just now"
        // Integer division rounds down: 3,599 seconds gives "59m ago".
        delta < 3_600 -> "${delta / 60}m ago"
        // For example, 7,300 seconds is below 86,400, so 7,300 / 3,600 gives "2h ago". A delta of
        // 90,000 reaches the last branch and gives "1d ago".
        delta < 86_400 -> "${delta / 3_600}h ago"
        else -> "${delta / 86_400}d ago"
    }
}
