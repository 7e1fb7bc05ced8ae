package com.example.aiapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings

@Composable
private fun UserChunkRow(
    chunk: TranscriptUnit.UserChunk,
    settings: ServerSettings,
    sessionId: String,
    onOpenImage: (String) -> Unit
) {
    Column(
        cardPiece(
            Modifier.padding(start = 48.dp),   // indented: it's the sent side
            chunk.first, chunk.last,           // shape joins the cluster around it
            MaterialTheme.colorScheme.primaryContainer
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            chunk.text,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
        chunk.attachments.forEachIndexed { i, path ->
            if (i > 0 || chunk.text.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Attachment(settings, sessionId, path, onOpenImage)
        }
    }
}

@Composable
private fun UserBubble(
    settings: ServerSettings,
    sessionId: String,
    text: String,
    attachments: List<String> = emptyList(),
    onOpenImage: (String) -> Unit,
    pending: Boolean = false,
    /** Refusal reason; non-null means the entry bounced. */
    refusal: String? = null,
    /** Present only when the entry is still queued unread: tapping takes it back. */
    onTakeBack: (() -> Unit)? = null
) {
    // The message reads as a rounded card at the end of the row, its width hugging the
    // content instead of spanning the whole chat row.
    Box(Modifier.fillMaxWidth()) {
        Card(
            modifier = Modifier.align(Alignment.CenterEnd).padding(start = 48.dp)
                .then(
                    // An unread message can be taken back with a tap.
                    if (onTakeBack != null) Modifier.clickable(onClick = onTakeBack)
                        .semantics { contentDescription = "Waiting to be read; tap to take it back" }
                    else Modifier
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (pending) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            if (text.isNotEmpty()) {
                Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            attachments.forEachIndexed { i, path ->
                if (i > 0 || text.isNotEmpty()) Spacer(Modifier.height(4.dp))
                Attachment(settings, sessionId, path, onOpenImage)
            }
            // A bounced prompt shows its reason right under the message it belongs to.
            refusal?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
