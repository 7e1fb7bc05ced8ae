package com.example.aiapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Lazy body match keeps two notes in one reply from merging into a single match that spans the
 * text between them. DOT_MATCHES_ALL lets a body run across lines. A quote can't appear inside the
 * filenames value.
 */
private val MEMORY_NOTE = Regex(
    """<cc-memory\s+filenames="([^"]*)"\s*>(.*?)</cc-memory>""",
    RegexOption.DOT_MATCHES_ALL,
)

// A reply without memory notes renders as plain markdown; otherwise its prose and its
// notes stack in one column, each note toggled open or shut through openNotes.
@Composable
fun AssistantMessage(
    text: String,
    replies: ParsedReplies,
    openNotes: Set<String>,
    onToggleNote: (String) -> Unit,
    modifier: Modifier = Modifier,
    live: Boolean = false,
) {
    DebugStats.count("message composed")
    // Keyed on text, so the reply is re-split only when its string changes, not on every
    // recomposition.
    val parts = remember(text) { messageParts(text) }
    val single = parts.singleOrNull()
    if (single is MessagePart.Prose) {
        MarkdownText(single.text, replies, modifier, live)
        return
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(BLOCK_SPACING),
    ) {
        for (part in parts) {
            when (part) {
                is MessagePart.Prose -> MarkdownText(part.text, replies, live = live)
                is MessagePart.Remembered -> MemoryNote(
                    note = part,
                    replies = replies,
                    expanded = part.text in openNotes,
                    onToggle = { onToggleNote(part.text) },
                )
            }
        }
    }
}

// Pass-through for the common case: no <cc-memory> block at all — return the text
// untouched as one prose part, so markdown gets the exact string, whitespace and all.
// A block with no closing tag doesn't match, so it renders as plain text until its
// closer arrives.
fun messageParts(text: String): List<MessagePart> {
    val parts = splitMemoryNotes(text)
    // splitMemoryNotes trims prose, so a lone prose part is swapped back for the untouched input.
    // Empty input becomes one Prose("").
    return if (parts.singleOrNull() is MessagePart.Prose) listOf(MessagePart.Prose(text)) else parts
}

// Minimal recall affordance: one muted full-width card — "remembered from <file>" and, at
// rest, the gist flattened to a single ellipsized line. Tapping toggles the gist open or
// shut inline. A multi-file note lists every source in one prefix ("remembered from a.md,
// b.md"). The expanded body's markdown taps go through [LocalMarkdownTap] to onToggle, so a
// tapped link collapses the note like any other tap on it.
@Composable
fun MemoryNote(
    note: MessagePart.Remembered,
    replies: ParsedReplies,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onToggle() },
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (note.files.size == 1) "remembered from ${note.files[0]}"
                    else "remembered from ${note.files.joinToString(", ")}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The one-line gist appears only while collapsed; once expanded, the full markdown
                // body below replaces it.
                if (!expanded) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = note.text,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (expanded) {
                CompositionLocalProvider(LocalMarkdownTap provides rememberMarkdownTap { onToggle() }) {
                    MarkdownText(
                        text = note.text,
                        replies = replies,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}

fun splitMemoryNotes(text: String): List<MessagePart> {
    val parts = mutableListOf<MessagePart>()
    var cursor = 0
    MEMORY_NOTE.findAll(text).forEach { hit ->
        text.substring(cursor, hit.range.first).takeIf { it.isNotBlank() }
            ?.let { parts += MessagePart.Prose(it.trim()) }
        // Split and trim the file list so both "a, b" and "a,b" parse into discrete
        // files; empty entries are dropped.
        val files = hit.groupValues[1].split(",").map(String::trim).filter(String::isNotEmpty)
        parts += MessagePart.Remembered(text = hit.groupValues[2].trim(), files = files)
        // range.last is inclusive, so +1 resumes just past the closing tag.
        cursor = hit.range.last + 1
    }
    val tail = text.substring(cursor)
    // parts.isEmpty() guarantees at least one part, even for blank or empty input, so callers
    // never get an empty list.
    if (tail.isNotBlank() || parts.isEmpty()) parts += MessagePart.Prose(tail.trim())
    return parts
}
