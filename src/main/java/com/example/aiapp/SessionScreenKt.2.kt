package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

@Composable
private fun transcriptUnitContent(
    unit: TranscriptUnit,
    replies: ParsedReplies,
    summary: SessionSummary,
    listState: LazyListState,
    settings: ServerSettings,
    chunkState: MutableState<UserChunkState?>,
    toolState: MutableState<Set<String>>,
    memoryState: MutableState<Set<String>>,
    peerIds: MutableState<Set<Long>>,
    followState: MutableState<AttentionTarget?>,
    runState: MutableState<Set<String>>,
    selectionActive: Boolean, selection: SelectionState, touch: LastTouch, hold: TopEdgeHold,
    scope: CoroutineScope
) {
    when (unit) {
        is TranscriptUnit.Block -> MarkdownPiece(unit.text, unit.piece, replies)
        is TranscriptUnit.PeerHead -> {
            // The toggle is keyed on selection state and the unit. peerIds is not a key, so the
            // lambda keeps the peerIds it first captured until one of the keys changes.
            val onToggle = remember(selectionActive, selection, unit) {
                { sessionScreenTogglePeer(peerIds, selectionActive, selection, unit.item.seq) }
            }
            PeerHeadRow(unit.item, unit.open, onToggle)
        }
        is TranscriptUnit.PeerBlock -> {
            val onAction = remember(selectionActive, selection, unit) {
                { sessionScreenTogglePeer(peerIds, selectionActive, selection, unit.seq) }
            }
            PeerBlockRow(unit, replies, onAction)
        }
        is TranscriptUnit.UserChunk -> UserChunkRow(unit, settings, summary.id, remember { userChunkHandler(chunkState) })
        is TranscriptUnit.Memory -> {
            // Memory notes are matched by their text, so two notes with the same text open and
            // close together.
            val open = unit.part.text in memoryIds(memoryState)
            val onToggle = remember(selectionActive, selection, unit) {
                { sessionScreenToggleMemory(memoryState, selectionActive, selection, unit.part.text) }
            }
            MemoryNote(unit.part, replies, open, onToggle)
        }
        is TranscriptUnit.Whole -> {
            val row = unit.row
            Box(
                modifier = Modifier
                    .holdTopEdge(row.key, hold, remember(listState) {
                        { delta: Int ->
                            // Shift the scroll offset without recording a snapshot read
                            Snapshot.withoutReadObservation {
                                // The offset is clamped at 0 because a negative delta could
                                // otherwise push it below zero. For example, offset 10 with delta
                                // -30 requests offset 0. The first visible item index is kept, so
                                // only the offset within that item moves.
                                listState.requestScrollToItem(
                                    listState.firstVisibleItemIndex,
                                    (listState.firstVisibleItemScrollOffset + delta).coerceAtLeast(0)
                                )
                            }
                        }
                    })
                    .pointerInput(row.key, remember(touch, row) { rowPointerHandler(touch, row) })
            ) {
                when (row) {
                    is TranscriptRow.Tools -> {
                        val open = row.id in toolIds(toolState)
                        val onToggle = remember(selectionActive, selection, touch, hold, row) {
                            {
                                sessionScreenToggleAnchored(touch, hold, selectionActive, selection, row) {
                                    toolRowAction(row, toolState)
                                }
                            }
                        }
                        // This is remembered with no keys. It reads runState when it is called, so
                        // it reports the current run set without being rebuilt.
                        val isRunOpen = remember { { id: String -> id in runIds(runState) } }
                        val toggleRun = remember(selectionActive, selection, touch, hold, row) {
                            { text: String -> toolTextChanged(row, runState, touch, hold, selectionActive, selection, text) }
                        }
                        // These peer actions are keyed on scope, settings and summary. followState
                        // is captured once, as it was when first remembered.
                        val onPeer = remember(scope, settings, summary) {
                            toolsPeerAction(settings, summary, scope, followState)
                        }
                        ToolGroup(
                            row, open, onToggle, isRunOpen, toggleRun, onPeer,
                            bodyContent = { text: String -> toolBodyContent(settings, summary, chunkState, text) }
                        )
                    }
                    is TranscriptRow.Single -> when (val item = row.item) {
                        is TranscriptItem.UserMsg -> UserBubble(
                            settings, summary.id, item.text, item.attachments,
                            remember { userMsgHandler(chunkState) }
                        )
                        is TranscriptItem.AssistantMsg -> AssistantMessage(
                            item.text, replies, memoryIds(memoryState),
                            remember(selectionActive, selection) { assistantMemoryToggle(memoryState, selectionActive, selection) },
                            hasOutput = true
                        )
                        is TranscriptItem.ToolRun -> {
                            // Tool runs are matched by item.id against the same run set that
                            // toggleRun updates for grouped rows.
                            val isOpen = runIds(runState).contains(item.id)
                            ToolCard(
                                item, isOpen,
                                onToggle = remember(selectionActive, selection, touch, hold, row, item) {
                                    { messageRunClick(row, item, runState, touch, hold, selectionActive, selection) }
                                },
                                onAction = remember(scope, settings, summary) {
                                    toolCardAction(settings, summary, scope, followState)
                                },
                                bodyContent = { text: String -> toolCardContent(settings, summary, chunkState, text) }
                            )
                        }
                        is TranscriptItem.QuestionCard -> {
                            QuestionRow(item, remember(scope, settings, summary) {
                                questionAction(settings, summary, scope, followState)
                            })
                        }
                        is TranscriptItem.ErrorMsg -> Text(
                            item.message, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        is TranscriptItem.ImageItem -> SessionImage(
                            settings, summary.id, item.ref, remember { imageAction(chunkState) }
                        )
                        is TranscriptItem.Note -> Text(
                            item.text, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        is TranscriptItem.CommandRow -> CommandBubble(item.text)
                        is TranscriptItem.ClearedNote -> ClearedRow()
                        is TranscriptItem.CompactedNote -> CompactedRow(item)
                        is TranscriptItem.PeerNote -> PeerHeadRow(item, open = false, onToggle = {})
                    }
                }
            }
        }
    }
}
