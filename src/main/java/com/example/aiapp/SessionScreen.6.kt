package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings

@Composable
private fun UserBubbleContent(
    text: String,
    queued: Boolean,
    attachmentRefs: List<String>,
    sendError: String?,
    settings: ServerSettings,
    sessionId: String,
    onViewImage: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Empty text is skipped so an attachment-only message has no blank line above its first
        // attachment.
        if (text.isNotEmpty()) {
            Text(
                text,
                color = if (queued) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // A gap goes only between stacked parts: the first attachment gets one only when text sits
        // above it, so an attachment-only bubble starts flush with its padding.
        attachmentRefs.forEachIndexed { i, ref ->
            if (i > 0 || text.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Attachment(settings, sessionId, ref, onViewImage)
        }
        if (sendError != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                sendError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/// Whether switching models asks first.
///
/// An exited session never asks. With a known context size, it asks only
/// when that size is above zero. Without one, it asks whenever there is
/// conversation after the last clear.
private fun worthWarningAbout(
    status: String?,
    contextTokens: Long?,
    items: List<TranscriptItem>,
): Boolean =
    if (status == "exited") {
        false
    } else if (contextTokens != null) {
        // A known size of zero means there is nothing cached to lose, so it never asks, whatever
        // the transcript holds.
        contextTokens > 0
    } else {
        // No context size known: look for any items since the last clear.
        items.asReversed()
            .takeWhile { it !is TranscriptItem.ClearedNote }
            .isNotEmpty()
    }

@Composable
private fun ModelSwitchWarning(
    from: String,
    to: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside the dialog and pressing Keep both call onDismiss, so only Switch confirms
    // the change.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Switch") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Keep $from") } },
        title = { Text("Switch to $to?") },
        // Explains that the next turn re-reads the whole conversation.
        text = {
            Text(
                "The session re-reads the whole conversation on its " +
                    "next turn: leaving $from drops the cached context, " +
                    "so that turn costs as much as the conversation is " +
                    "long. Nothing is lost -- it is read again, not " +
                    "forgotten.",
            )
        },
    )
}
