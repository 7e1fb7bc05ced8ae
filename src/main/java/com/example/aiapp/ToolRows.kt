package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The padding inside a card and around the group summary, how far a group's card
 *  cluster is tucked in from each side, and the gap separating one call's card
 *  from the next. */
private val GROUP_INSET_LARGE = 12.dp
private val GROUP_INSET = 4.dp
private val GROUP_GAP = 2.dp

/** The AskUserQuestion tool the model uses to ask the user something. */
const val ASK_USER_QUESTION = "AskUserQuestion"

/** Merges each consecutive run of tool calls in [items] into a [TranscriptRow.Tools]
 *  group, leaving every other item as a single row and preserving order. Only
 *  adjacent calls of the same run merge; any other item ends the group. */
internal fun groupToolRuns(items: List<TranscriptItem>): List<TranscriptRow> =
    DebugStats.timed("grouped tool runs") {
        val rows = mutableListOf<TranscriptRow>()
        var calls = mutableListOf<TranscriptItem.ToolRun>()
        fun flush() {
            when (calls.size) {
                0 -> Unit
                // A run of one call stays a plain Single row, so a Tools group always holds two or
                // more calls.
                1 -> rows += TranscriptRow.Single(calls.first())
                else -> rows += TranscriptRow.Tools(calls.toList())
            }
            calls = mutableListOf()
        }
        for (item in items) {
            // A call joins the pending group only when it shares the first pending call's runId.
            // For example, calls A and B in run r1, then C in run r2, give Tools[A, B] and then C
            // starting a new group.
            if (item is TranscriptItem.ToolRun && (calls.isEmpty() || calls.first().runId == item.runId)) {
                calls += item
            } else {
                flush()
                // The item that ended the previous group either starts the next group, if it is a
                // call, or is emitted on its own.
                if (item is TranscriptItem.ToolRun) calls += item else rows += TranscriptRow.Single(item)
            }
        }
        // This emits a run still pending at the end; without it a transcript ending in tool calls
        // would drop them. Empty input yields an empty list.
        flush()
        rows
    }

/** A consecutive run of tool calls. Expanded it shows the cards in a connected
 *  vertical list; collapsed it is one compact "Called N tools" card so a long run
 *  reads as a single line. */
@Composable
internal fun ToolGroup(
    group: TranscriptRow.Tools,
    expanded: Boolean,
    onToggle: () -> Unit,
    isToolExpanded: (String) -> Boolean,
    onToolToggle: (String) -> Unit,
    onAnswer: (List<QuestionAnswer>, onAnswered: () -> Unit) -> Unit,
    image: @Composable (String) -> Unit,
) {
    val summary = "Called ${group.calls.size} tools"
    if (!expanded) {
        // Collapsed stays the compact card (title only), never the inset card cluster.
        Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
            // Padding on all sides with GROUP_INSET_LARGE is what groupBarHeight assumes, so the
            // collapsed card and the expanded bars keep the same height. Change both together.
            Text(summary, modifier = Modifier.padding(GROUP_INSET_LARGE), style = MaterialTheme.typography.titleSmall)
        }
        return
    }
    // Expanded: a clickable summary row on top, the calls tightly stacked in one
    // surface, and a collapse bar below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // Same height as the collapsed summary card.
        val barHeight = groupBarHeight()
        Row(
            modifier = Modifier.fillMaxWidth().height(barHeight).clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                summary,
                modifier = Modifier.padding(horizontal = GROUP_INSET_LARGE),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = GROUP_INSET),
            verticalArrangement = Arrangement.spacedBy(GROUP_GAP),
        ) {
            group.calls.forEachIndexed { index, call ->
                // remembered so the card's toggle keeps its identity across recompositions
                val onCallToggle = remember(call, onToolToggle) { { onToolToggle(call.id) } }
                // Rounded corners ride the cards themselves (first one top, last
                // bottom); the boundaries between cards stay square.
                ToolCard(
                    call,
                    isToolExpanded(call.id),
                    onCallToggle,
                    onAnswer,
                    image,
                    shape = connectedShape(index, group.calls.size),
                )
            }
        }
        CollapseBar(barHeight, onToggle)
    }
}

/** The height of the collapsed summary: one line of titleSmall text plus its
 *  [GROUP_INSET_LARGE] padding above and below. */
@Composable
private fun groupBarHeight(): Dp =
    with(LocalDensity.current) {
        // The line height is in sp, so it scales with the font setting. For example, a 20sp line
        // at scale 1 gives 20dp + 2 × 12dp = 44dp.
        MaterialTheme.typography.titleSmall.lineHeight.toDp() + GROUP_INSET_LARGE * 2
    }

/** The bottom bar of an expanded group: an upward chevron that collapses it. */
@Composable
private fun CollapseBar(height: Dp, onToggle: () -> Unit) {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clickable(onClick = onToggle)
            .semantics { contentDescription = "Collapse these tool calls" },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chevron(Pointing.Up, colour = tint)
    }
}

/** Shapes one card inside the expanded cluster: only the first call keeps its top
 *  corners and only the last keeps its bottom corners, so boundaries between cards
 *  stay square where cards meet. */
@Composable
private fun connectedShape(index: Int, count: Int) =
    MaterialTheme.shapes.medium.copy(
        topStart = if (index == 0) MaterialTheme.shapes.medium.topStart else CornerSize(0.dp),
        topEnd = if (index == 0) MaterialTheme.shapes.medium.topEnd else CornerSize(0.dp),
        bottomEnd = if (index == count - 1) MaterialTheme.shapes.medium.bottomEnd else CornerSize(0.dp),
        bottomStart = if (index == count - 1) MaterialTheme.shapes.medium.bottomStart else CornerSize(0.dp),
    )

/** A card for a single tool call — the same UI whether it's a lone call or a
*  member of an expanded [ToolGroup]. A lone call shows it directly; the shape a
*  member passes (see [connectedShape]) joins it into the cluster. */
@Composable
fun ToolCard(
    tool: TranscriptItem.ToolRun,
    expanded: Boolean,
    onToggle: () -> Unit,
    onAnswer: (List<QuestionAnswer>, onAnswered: () -> Unit) -> Unit,
    image: @Composable (String) -> Unit = {},
    shape: Shape = CardDefaults.shape,
) {
    // Parsing reruns only when the tool name or raw input changes, not on every recomposition.
    val input = remember(tool.tool, tool.input) { parseToolInput(tool.tool, tool.input) }
    // a pending question keeps the body shown even when the card is collapsed
    val hasOpenQuestion = tool.asks.any { it.answers.isEmpty() }
    val showBody = expanded || hasOpenQuestion
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        shape = shape,
    ) {
        Column(modifier = Modifier.padding(GROUP_INSET_LARGE)) {
            val muted = MaterialTheme.colorScheme.onSurfaceVariant
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tool.tool, style = MaterialTheme.typography.titleSmall)
                // With the body shown, the header drops the title and uses the spacer to push the
                // timeout badge to the right edge.
                if (showBody) {
                    // the timeout badge sits at the right edge of the header
                    Spacer(Modifier.weight(1f))
                    input.timeout?.let {
                        Text("timeout $it", style = MaterialTheme.typography.labelSmall, color = muted)
                    }
                } else if (input.title == null) {
                    // With no title, this spacer still pushes the status badge or spinner to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                } else {
                    // the parsed headline beside the tool name, one muted line that truncates
                    Text(
                        input.title!!,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                    )
                }
                // "your turn" takes precedence: the spinner shows only while the call is
                // unfinished and has no open question.
                if (hasOpenQuestion) {
                    Spacer(Modifier.width(8.dp))
                    Text("your turn", style = MaterialTheme.typography.labelLarge, color = awaitingColor)
                } else if (!tool.done) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(Modifier.width(16.dp).height(16.dp), strokeWidth = 2.dp)
                }
            }
            if (showBody) {
                input.description?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // the AskUserQuestion body below already shows its questions, so its
                // raw input is not shown here
                if (tool.tool != ASK_USER_QUESTION) {
                    ToolInputView(tool.tool, tool.input, Modifier.padding(top = 4.dp))
                }
                // render captured output ANSI-aware; the palette is memoized and the
                // styled text is cached so a long output isn't re-parsed on recomposition
                if (tool.output.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Output", style = MaterialTheme.typography.labelSmall)
                    // Keyed on nothing, the palette is built once and kept while this card stays
                    // composed.
                    val palette = remember { ansiPalette() }
                    val outputStyled = remember(tool.output, palette) { ansiStyled(tool.output, palette) }
                    RawBlock(modifier = Modifier.padding(top = 2.dp)) {
                        Text(
                            outputStyled,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // images returned as tool results, shown whether or not the body is expanded
            tool.images.forEach { file -> image(file) }
            // Asks render outside showBody, so a collapsed card still shows its prompts.
            if (tool.asks.isNotEmpty()) {
                if (tool.tool == ASK_USER_QUESTION) {
                    // all of the call's questions are shown together
                    AskUserQuestionBody(tool.asks, onAnswer)
                } else {
                    // Any other permission-gated tool: one answer prompt per ask.
                    tool.asks.forEach { PermissionAsk(it, onAnswer) }
                }
            }
        }
    }
}

/** A permission prompt: its first line plus the answer options. Once an option is
 *  picked it shows as chosen until the answer is recorded or the send is undone. */
@Composable
private fun PermissionAsk(
    ask: TranscriptItem.QuestionCard,
    onAnswer: (List<QuestionAnswer>, onAnswered: () -> Unit) -> Unit,
) {
    // The pick is keyed on ask.id, so it resets when a different ask fills this slot.
    var picked by remember(ask.id) { mutableStateOf<String?>(null) }
    Spacer(Modifier.height(8.dp))
    // Only the prompt's first line is shown; the rest is dropped.
    Text(ask.prompt.substringBefore('\n'), style = MaterialTheme.typography.bodyMedium, color = awaitingColor)
    val open = ask.answers.isEmpty()
    // Once answers are recorded they are shown; until then only the local pick is shown, if any.
    AnswerOptions(
        ask.options,
        if (!open) ask.answers else listOfNotNull(picked),
        if (open && picked == null) { label: String ->
            picked = label
            // onAnswered clears the pick, which reopens the options if the ask is still
            // unanswered.
            onAnswer(listOf(QuestionAnswer(ask.id, listOf(label)))) { picked = null }
        } else null,
    )
}
