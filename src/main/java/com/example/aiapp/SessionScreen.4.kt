package com.example.aiapp

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun send(
    context: Context,
    summary: SessionSummary,
    draftState: MutableState<TextFieldValue>,
    attachments: MutableState<List<String>>,
    settings: ServerSettings,
    renameText: MutableState<String>,
    scope: CoroutineScope,
    actionError: MutableState<String?>,
) {
    val persistedDraft = readDraft(draftState)
    val text = persistedDraft.text.trim()
    val files = readPendingAttachments(attachments)
    // Nothing to send when the trimmed text is empty and no attachment is pending.
    if (text.isEmpty() && files.isEmpty()) return
    // A slash command without attachments runs as a command; "/rename <name>"
    // also takes the new name over once the command went through.
    if (text.startsWith("/") && files.isEmpty()) {
        // A slash command with no attachments still clears the draft before it runs.
        writeDraft(draftState, atEnd(""))
        saveDraft(context, summary.id, "")
        // Only "/rename " followed by a non-blank name yields a name: "/rename  Notes" gives
        // "Notes", while "/rename" alone gives null but still runs as a command.
        val renameName = text.removePrefix("/rename ").trim().takeIf { text.startsWith("/rename ") && it.isNotEmpty() }
        act(scope, actionError) {
            runCommand(settings, summary.id, text)
            if (renameName != null) {
                // The new name is written only after runCommand returns, so a command that throws
                // leaves the rename text untouched.
                writeRenameText(renameText, renameName)
            }
        }
        return
    }
    writeDraft(draftState, atEnd(""))
    saveDraft(context, summary.id, "")
    // Attachments are cleared before sending; [files] already holds the captured tokens.
    writePendingAttachments(attachments, emptyList())
    act(scope, actionError) {
        sendMessage(settings, summary.id, text, files)
    }
}

private fun attach(
    scope: CoroutineScope,
    context: Context,
    settings: ServerSettings,
    summary: SessionSummary,
    attachments: MutableState<List<String>>,
    actionError: MutableState<String?>,
    uri: Uri,
) {
    scope.launch {
        try {
            val token = withContext(Dispatchers.IO) { uploadAttachment(context, settings, summary, uri) }
            // Re-reads the list after the upload instead of reusing an earlier copy, so tokens
            // added by uploads that finished meanwhile are kept.
            writePendingAttachments(attachments, readPendingAttachments(attachments) + token)
            // A successful upload clears any earlier error; only ApiException is caught here.
            writeActionError(actionError, null)
        } catch (e: ApiException) {
            writeActionError(actionError, e.message)
        }
    }
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}


private fun readBenchmarkRunning(state: MutableState<Boolean>): Boolean = state.value

private fun writeBenchmarkRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBenchmarkFrames(state: MutableIntState): Int = state.intValue

/** Build the render report, copy it to the clipboard, log it, and clear the side
 *  channels so the next capture starts empty. [extra] lines go into the report too. */
fun buildAndCopyReport(
    context: android.content.Context,
    rows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    listState: LazyListState,
    transcriptItems: MutableState<List<TranscriptItem>>,
    toolCallsOpen: MutableState<Set<String>>,
    groupsOpen: MutableState<Set<String>>,
    extra: List<String> = emptyList(),
) {
    val device = "device: " + Build.MODEL + " (" + Build.MANUFACTURER + "), " +
            "Android " + Build.VERSION.RELEASE + "\n" +
            "build: " + if (debuggable(context)) "debug" else "release"
    val summary = listOf(
        "  " + readTranscriptItems(transcriptItems).size + " events, " + rows.size + " rows, " + units.size + " units loaded",
        "  viewport " + listState.layoutInfo.viewportSize.height + "px, " +
                listState.layoutInfo.visibleItemsInfo.size + " units visible",
        visibleUnits(units, listState.layoutInfo.visibleItemsInfo, 1),
        "  " + readToolCallsOpen(toolCallsOpen).size + " tool calls and " +
                readOpenGroups(groupsOpen).size + " groups open",
    )
    val debug: List<String> = FrameStats.lines(refreshHz(context))
    val split: Pair<Long, Int> = FrameStats.drawPhase()
    val accounting = drawAccounting(split.first, split.second)
    val crash = lastCrash(context)
    val report = debugReport(device, summary, debug, accounting, crash, extra)
    copyToClipboard(context, "ai-app render report", report)
    Log.i("ai-app", report)
    // Crash and frame counters are reset only after the report is copied and logged, so the next
    // capture starts from zero.
    clearCrash(context)
    FrameStats.reset()
    DebugStats.reset()
    Toast.makeText(context, "Copied render report", Toast.LENGTH_SHORT).show()
}

/**
 * Turn [state] off and launch the benchmark in [scope].
 */
private fun runBenchmarkClick(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    context: Context,
    listState: LazyListState,
    rows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    transcriptItems: MutableState<List<TranscriptItem>>,
    toolCallsOpen: MutableState<Set<String>>,
    groupsOpen: MutableState<Set<String>>,
) {
    // Cleared before launch, so the flag is already off while the benchmark runs.
    writeBenchmarkRunning(state, false)
    scope.launch {
        runBenchmark(
            context, scope, listState, rows, units, transcriptItems, toolCallsOpen, groupsOpen,
        )
    }
}

/** Open the files at the session's working directory, or at home when it has none. */
private fun openFiles(onOpenFiles: (FilesTarget) -> Unit, summary: SessionSummary) {
    // A blank working directory also falls back to "~".
    onOpenFiles(FilesTarget(summary.setup, summary.setupName, summary.cwd?.takeIf { it.isNotBlank() } ?: "~"))
}

@Composable
private fun QueuedMessageList(
    queue: MutableState<List<QueuedMessage>>,
    queuedCommands: MutableState<List<Pair<String, String>>>,
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    draftState: MutableState<TextFieldValue>,
) {
    // Queued commands and messages show as bubbles until they go out.
    val empty = readQueuedMessages(queue).isEmpty() && readQueuedCommands(queuedCommands).isEmpty()
    if (!empty) {
        Column(
            // Aligned to the list's right edge, one transcript gap below the rows above.
            modifier = Modifier.padding(top = TRANSCRIPT_SPACING),
            horizontalAlignment = Alignment.End
        ) {
            // Queued commands are listed before queued messages; only the second element of each
            // pair is shown.
            for (line in readQueuedCommands(queuedCommands)) {
                CommandBubble(line.second, true)
            }
            for (it in readQueuedMessages(queue)) {
                // This remember has no keys, so the edit callback keeps the [draftState] from its
                // first composition.
                UserBubble(settings, summary.id, it.text, it.attachments, remember { { text: String ->
                    draftState.value = draftState.value.copy(text = text, selection = TextRange(text.length))
                } }, true, it.refusal, remember(scope, settings, summary, it) { {
                    takeBack(scope, settings, summary, queue, it.id)
                } })
            }
        }
    }
}
