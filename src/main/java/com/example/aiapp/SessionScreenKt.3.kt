package com.example.aiapp

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Toggles a tool group's id in the tool-group selection. */
private fun toggleToolSelection(row: TranscriptRow.Tools, state: MutableState<Set<String>>) {
    // An id already present is removed, otherwise it is added; the state is written with a new
    // set.
    setSelectedToolIds(
        state,
        if (row.id in selectedToolIds(state)) selectedToolIds(state) - row.id else selectedToolIds(state) + row.id,
    )
}

/** Toggles a run id in the run selection, keeping the row anchored on screen. */
private fun toggleRunAnchored(
    row: TranscriptRow,
    state: MutableState<Set<String>>,
    touch: LastTouch,
    hold: TopEdgeHold,
    selectedAnywhere: Boolean,
    selection: SelectionState,
    id: String,
) {
    // The selection change runs as the block of toggleAnchored, so the anchoring logic wraps the
    // update.
    toggleAnchored(touch, hold, selectedAnywhere, selection, row) {
        setSelectedRunIds(
            state,
            if (id in selectedRunIds(state)) selectedRunIds(state) - id else selectedRunIds(state) + id,
        )
    }
}

@Composable
private fun ToolGroupImage(
    settings: ServerSettings,
    summary: SessionSummary,
    viewing: MutableState<String?>,
    ref: String,
) {
    // Remembered without keys, so the lambda is created once and keeps writing to the first
    // viewing state passed in.
    val onTap = remember { { tapped: String -> viewing.value = tapped } }
    SessionImage(settings, summary.id, ref, onTap)
}

/** Toggles a tool run's id in the run selection, keeping the row anchored on screen. */
private fun toggleToolRunAnchored(
    row: TranscriptRow,
    item: TranscriptItem.ToolRun,
    state: MutableState<Set<String>>,
    touch: LastTouch,
    hold: TopEdgeHold,
    selectedAnywhere: Boolean,
    selection: SelectionState,
) {
    // The selection change runs as the block of toggleAnchored, so the anchoring logic wraps the
    // update.
    toggleAnchored(touch, hold, selectedAnywhere, selection, row) {
        setSelectedRunIds(
            state,
            if (item.id in selectedRunIds(state)) selectedRunIds(state) - item.id else selectedRunIds(state) + item.id,
        )
    }
}

@Composable
private fun ToolRunImage(
    settings: ServerSettings,
    summary: SessionSummary,
    viewing: MutableState<String?>,
    ref: String,
) {
    // Remembered without keys, so the lambda is created once and keeps writing to the first
    // viewing state passed in.
    val onTap = remember { { tapped: String -> viewing.value = tapped } }
    SessionImage(settings, summary.id, ref, onTap)
}

private fun jumpToLatest(scope: CoroutineScope, listState: LazyListState) {
    // Item 0 holds the latest entry, so scrolling to index 0 shows the newest content.
    scope.launch { listState.animateScrollToItem(0) }
}

private fun changeModel(settings: ServerSettings, summary: SessionSummary, model: String) {
    setSessionModel(settings, summary.id, model)
}

/** Keeps the edited draft in state and persists it for this session. */
private fun onDraftChange(
    context: Context,
    summary: SessionSummary,
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // The full TextFieldValue goes to state, but only its text is saved, so cursor and selection
    // are not persisted.
    setDraft(state, value)
    saveDraft(context, summary.id, value.text)
}

private fun attachMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAttachMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun ColumnScope.AttachMenuItems(
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    filePicker: ManagedActivityResultLauncher<Array<String>, *>,
    menuOpen: MutableState<Boolean>,
) {
    // The menu is closed before the picker launches.
    DropdownMenuItem(
        text = { Text("Image") },
        onClick = {
            setAttachMenuOpen(menuOpen, false)
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
    )
    // The wildcard MIME type lets the file picker offer any document type.
    DropdownMenuItem(
        text = { Text("File") },
        onClick = {
            setAttachMenuOpen(menuOpen, false)
            filePicker.launch(arrayOf("*/*"))
        },
    )
}

/**
 * Models are compared by modelLabel, so two values with the same label never ask for confirmation.
 */
private fun onModelChosen(
    modelState: MutableState<String>,
    statusState: MutableState<String>,
    tokensState: MutableState<Long>,
    itemsState: MutableState<List<TranscriptItem>>,
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    pendingModelState: MutableState<String>,
    chosen: String,
) {
    // A switch to a different model on a session worth keeping waits for confirmation.
    if (modelLabel(chosen) != modelLabel(currentModel(modelState)) &&
        worthWarningAbout(statusText(statusState), contextTokens(tokensState), transcriptItems(itemsState))
    ) {
        // The choice is only parked here; the session model stays unchanged until the pending
        // model is confirmed.
        setPendingModel(pendingModelState, chosen)
    } else {
        // Same label, or a session not worth warning about: the change is sent at once through act
        // with busyState.
        act(scope, busyState) { setSessionModel(settings, summary.id, chosen) }
    }
}

private fun changePermissionMode(settings: ServerSettings, summary: SessionSummary, mode: String) {
    setSessionPermissionMode(settings, summary.id, mode)
}

private fun runAction(action: ProcessAction, settings: ServerSettings, summary: SessionSummary) {
    action.perform(settings, summary.id)
}

private fun readLong(state: MutableState<Long?>): Long? = state.value

private fun onReload(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    generation: AtomicLong,
    source: TranscriptSource,
    replies: ParsedReplies,
    transcriptState: MutableState<*>,
    statusState: MutableState<*>,
    loadedAt: MutableLongState,
    tokensState: MutableState<*>,
    modelState: MutableState<*>,
    errorState: MutableState<*>,
    extraState: MutableState<*>,
    revision: MutableIntState,
) {
    // Sending is cleared synchronously, before the reload coroutine is even launched.
    setSending(sending, false)
    scope.launch {
        reloadTranscript(
            generation, source, replies, transcriptState, statusState, loadedAt,
            tokensState, modelState, errorState, extraState, revision,
        )
    }
}

/**
 * While a run is in progress the button reads "Queue" instead of "Send".
 */
private fun sendLabel(running: Boolean): String = if (running) "Queue" else "Send"

@Composable
private fun colour(action: ProcessAction): Color = when (action) {
    ProcessAction.Pause -> pauseColor
    ProcessAction.Stop -> stopColor
    ProcessAction.Start -> startColor
}

private fun ProcessAction.perform(settings: ServerSettings, sessionId: String) {
    when (this) {
        ProcessAction.Pause -> interruptSession(settings, sessionId)
        ProcessAction.Stop -> stopSession(settings, sessionId)
        ProcessAction.Start -> startSession(settings, sessionId)
    }
}
