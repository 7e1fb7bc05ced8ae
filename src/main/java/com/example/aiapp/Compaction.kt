package com.example.aiapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Transcript rendering of a compaction: a divider carrying the token summary.
@Composable
fun CompactedRow(item: TranscriptItem.CompactedNote, modifier: Modifier = Modifier) {
    TranscriptDivider(compactionSummary(item), commandColor, modifier)
}

// "Compacted • 75,920 → 9,879 tok"; counts with separators, plain "Compacted" when unreported.
fun compactionSummary(item: TranscriptItem.CompactedNote): String {
    val before = item.preTokens
    val after = item.postTokens
    // Both counts must be present; if either is null the label is plain "Compacted".
    return if (before != null && after != null) "Compacted • ${tokens(before)} → ${tokens(after)} tok" else "Compacted"
}

/**
 * Grouping follows the default locale; 75920 gives "75,920" under a US locale.
 */
fun tokens(count: Long): String = "%,d".format(count)

// Label for a compaction in progress: elapsed time since it started.
fun compactingLabel(seconds: Long?): String = when {
    seconds == null -> "compacting"
    // Under a minute shows seconds only; 125 gives "compacting 2m 5s".
    seconds < 60 -> "compacting ${seconds}s"
    else -> "compacting ${seconds / 60}m ${seconds % 60}s"
}
