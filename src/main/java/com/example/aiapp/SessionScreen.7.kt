package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** The busy/idle indicator and context-size line of a session. */
@Composable
private fun SessionStatusRow(
    status: String,
    compactingFor: Long?,
    contextTokens: Long?,
    modifier: Modifier = Modifier,
) {
    // Runs on every recomposition of this row, not once per status change.
    DebugStats.count("status row recomposed")
    Row(
        modifier = modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each branch gives exactly one child weight(1f), which takes the spare width and keeps
        // the context text pinned to the right edge.
        when (status) {
            "compacting" -> {
                Text(
                    text = compactingLabel(compactingFor),
                    color = commandColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                LinearProgressIndicator(
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = commandColor,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                )
            }
            "running" -> {
                CircularProgressIndicator(
                    modifier = Modifier.width(12.dp).height(12.dp),
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "working",
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Fills the gap that the label's weight fills in the other branches.
                Spacer(Modifier.weight(1f))
            }
            else -> {
                // Friendly labels for known states; anything else is shown as is.
                val label = when (status) {
                    "idle" -> "idle"
                    "awaitingInput" -> "your turn"
                    "exited" -> "exited"
                    "unknown" -> "can't tell"
                    else -> status
                }
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Null means no count is known and shows "context unknown"; a zero count still goes
        // through tokens().
        val contextText = contextTokens?.let { "context ${tokens(it)}" }
            ?: "context unknown"
        Text(
            text = contextText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun QuestionRow(
    question: TranscriptItem.QuestionCard,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The body takes a list, so the single card is wrapped; onAnswer is passed through
            // unchanged.
            AskUserQuestionBody(listOf(question), onAnswer)
        }
    }
}

/**
 * Collapsed selection after the last character, so the cursor sits at the end; for "abc" the range
 * is 3..3 and typing appends.
 */
private fun atEnd(text: String): TextFieldValue =
    TextFieldValue(text, TextRange(text.length))
