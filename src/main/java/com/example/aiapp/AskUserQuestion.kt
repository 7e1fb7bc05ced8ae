/*
 * Shows one batch of questions as chip rows, each with a free-text field, and sends every answer
 * at once. AskUserQuestionBody keeps a draft for each question id and a sending flag. It gives
 * AnswerOptions a pick handler only while some question is unanswered and nothing is being sent.
 * The callback passed along with the answers must run to clear sending; until it does, every input
 * stays disabled.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The options of a question as chips; [chosen] ones show selected, and [onPick] is null once picking is over. */
@Composable
fun AnswerOptions(options: List<QuestionOption>, chosen: List<String>, onPick: ((String) -> Unit)?) {
    // A chosen chip stays enabled after picking is over, so it still shows as selected; tapping it
    // does nothing because onPick is null.
    FlowRow {
        options.forEach { option ->
            FilterChip(
                selected = option.label in chosen,
                onClick = { onPick?.invoke(option.label) },
                enabled = onPick != null || option.label in chosen,
                label = { Text(option.label) },
            )
        }
    }
}

/** The questions of one AskUserQuestion call, answered together with one Answer. */
@Composable
fun AskUserQuestionBody(
    asks: List<TranscriptItem.QuestionCard>,
    onAnswer: (List<QuestionAnswer>, onAnswered: () -> Unit) -> Unit,
) {
    // Drafts and the sending flag are remembered against the list of question ids, so a different
    // set of questions starts with empty drafts and sending off.
    var drafts by remember(asks.map { it.id }) { mutableStateOf(asks.associate { it.id to Draft() }) }
    var sending by remember(asks.map { it.id }) { mutableStateOf(false) }
    // Open while any question still has no answers; once every question has answers, those answers
    // show as chosen and the text fields and button are gone.
    val open = asks.any { it.answers.isEmpty() }
    Column {
        asks.forEach { ask ->
            val draft = drafts[ask.id] ?: Draft()
            Spacer(Modifier.height(8.dp))
            ask.header?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = awaitingColor) }
            Text(ask.prompt, style = MaterialTheme.typography.bodyMedium)
            AnswerOptions(
                ask.options,
                if (ask.answers.isNotEmpty()) ask.answers else draft.picked.toList(),
                if (open && !sending) { label: String ->
                    val picked = when {
                        // Tapping a picked label removes it, multi-select adds to the set, and
                        // single select replaces it: with {A} picked, tapping B gives {A, B} or
                        // {B}.
                        label in draft.picked -> draft.picked - label
                        ask.multiSelect -> draft.picked + label
                        else -> setOf(label)
                    }
                    drafts = drafts + (ask.id to draft.copy(picked = picked))
                } else null,
            )
            if (open) {
                OutlinedTextField(
                    value = draft.other,
                    onValueChange = { drafts = drafts + (ask.id to draft.copy(other = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending,
                    placeholder = { Text("Other") },
                    singleLine = true,
                )
            }
        }
        if (open) {
            // The answers are built from the drafts as they are at the tap, one for each question
            // in order.
            TextButton(
                onClick = {
                    sending = true
                    val answers = asks.map { QuestionAnswer(it.id, (drafts[it.id] ?: Draft()).answers(it.options)) }
                    onAnswer(answers) { sending = false }
                },
                enabled = !sending && asks.all { (drafts[it.id] ?: Draft()).settled },
            ) { Text("Answer") }
        }
    }
}
