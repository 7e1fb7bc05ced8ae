/*
 * Shows usage-limit data from a UsageFeed in a modal dialog. The header shows a spinner while
 * feed.refreshing is true and a refresh button otherwise, and the body renders feed.snapshots
 * according to its LoadState. A loaded list is drawn as one block per snapshot: a setup and
 * provider caption, a status line chosen from the snapshot's state string, then one progress bar
 * per usage window. Reset text is computed against the clock when the bar is composed, so it
 * reflects the time of the last composition.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.OffsetDateTime

/**
 * Dialog listing the usage-limit windows reported for each machine and setup,
 * with a refresh control in the header.
 */
@Composable
fun UsageDialog(feed: UsageFeed, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Usage", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    if (feed.refreshing) {
                        GlyphSpinner(label = "Refreshing usage")
                    } else {
                        // feed.refresh is passed as the click handler itself, so each tap invokes
                        // it directly.
                        GlyphButton(REFRESH_GLYPH, "Refresh usage", feed.refresh)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // With fill = false the scrolling list takes only the height its content needs,
                // capped at what the header and Close button leave free, so both stay visible when
                // the list is long.
                Column(
                    Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                ) {
                    UsageBody(feed.snapshots)
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("Close")
                }
            }
        }
    }
}

/**
 * Renders the body for each LoadState: a spinner while loading, error-coloured message text, an
 * empty-list notice, or the snapshot blocks separated by 20 dp.
 */
@Composable
private fun UsageBody(state: LoadState<List<UsageSnapshot>>) {
    Column {
        when (state) {
            is LoadState.Loading -> CircularProgressIndicator()
            is LoadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is LoadState.Loaded -> {
                if (state.value.isEmpty()) {
                    Text(
                        "No machine here runs anything with usage limits.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    state.value.forEachIndexed { index, snapshot ->
                        if (index > 0) Spacer(Modifier.height(20.dp))
                        // Falls back to the setup field when setupName is an empty string.
                        Text(
                            "${snapshot.setupName.ifEmpty { snapshot.setup }} · ${snapshot.provider}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        SnapshotState(snapshot)
                        snapshot.windows.forEachIndexed { windowIndex, window ->
                            if (windowIndex > 0) Spacer(Modifier.height(12.dp))
                            WindowBar(window)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A state of "ok" adds nothing, "notLoggedIn" shows a fixed notice, and "failed" shows the
 * snapshot's detail or a default read-failure message. Any other string, including unknown ones,
 * is treated as unreachable and shows the detail or a default.
 */
@Composable
private fun SnapshotState(snapshot: UsageSnapshot) {
    when (snapshot.state) {
        "ok" -> {}
        "notLoggedIn" -> Text(
            "No Claude account on this machine.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        "failed" -> Text(
            snapshot.detail ?: "Couldn't read the limits from this machine.",
            color = failedColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        else -> Text(
            snapshot.detail ?: "Couldn't reach this machine.",
            color = failedColor,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws one window as a label and percentage row, a coloured bar and an optional reset line.
 */
@Composable
private fun WindowBar(window: UsageWindow) {
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                window.label + if (window.active) " (active)" else "",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // toInt truncates, so 99.9 is shown as 99%.
            Text("${window.percent.toInt()}%", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(4.dp))
        // The fraction is clamped to 0..1, so 130 percent fills the bar while the label still
        // reads 130%.
        LinearProgressIndicator(
            progress = { (window.percent / 100.0).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = quotaColor(window.percent),
        )
        // When resetLine returns null, the spacer and the text are both skipped.
        resetLine(window)?.let { line ->
            Spacer(Modifier.height(2.dp))
            Text(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The countdown line shown under a bar, or null when the window isn't running.
 */
private fun resetLine(window: UsageWindow): String? = when (val end = windowEnd(window.resetsAt, OffsetDateTime.now())) {
    WindowEnd.NotRunning -> null
    WindowEnd.Unreadable -> "reset time unreadable"
    is WindowEnd.Ends -> if (end.until.isNegative) "resets soon" else "resets in ${formatSpan(end.until)}"
}
