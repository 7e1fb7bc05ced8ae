/*
 * Offers slash commands for the current session. suggestedCommands turns the text being typed into
 * matching entries from SESSION_COMMANDS. CommandSuggestions lists those entries as tappable rows
 * and hands the chosen one to its onPick callback, and CommandBubble draws a sent command in the
 * transcript. No state is kept here: callers pass in the input text, the suggestion list and the
 * waiting flag on each recomposition.
 */
package com.example.aiapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The fixed set of session-management slash commands offered while typing. */
val SESSION_COMMANDS = listOf(
    SessionCommand(
        "/compact",
        "Summarise the conversation so far and carry on from the summary",
        null
    ),
    SessionCommand(
        "/clear",
        "Start fresh: drop the conversation from the session's context, keeping it on screen",
        null
    ),
    SessionCommand(
        "/rename",
        "Change what this session is called",
        "name"
    ),
)

/**
 * The command suggestions to show while [input] is being typed, or empty if the
 * user is not typing a command. A leading `/` with no space yet counts as a
 * command in progress, matched by name prefix against [SESSION_COMMANDS].
 */
fun suggestedCommands(input: String): List<SessionCommand> =
    if (!input.startsWith("/") || input.contains(' ')) emptyList()
    else SESSION_COMMANDS.filter { it.name.startsWith(input) }

/**
 * Lists each given command as a full-width tappable row showing its name, any argument placeholder
 * and its summary. Tapping a row only calls onPick with that command, so any change to the input
 * is left to the caller. For input "/c", suggestedCommands returns /compact and /clear, so two
 * rows appear.
 */
@Composable
fun CommandSuggestions(commands: List<SessionCommand>, onPick: (SessionCommand) -> Unit, modifier: Modifier = Modifier) {
    // With nothing to suggest, no card is drawn at all, so typing plain text or "/rename foo"
    // (which contains a space) hides the popup entirely.
    if (commands.isEmpty()) return
    Card(modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            for (command in commands) {
                // clickable comes before padding, so the touch area covers the row's padding and
                // not just the text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(command) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A command that takes an argument shows it in angle brackets, so /rename
                    // appears as "/rename <name>", while /compact and /clear show their bare
                    // names.
                    Text(
                        if (command.argument == null) command.name else "${command.name} <${command.argument}>",
                        color = commandColor,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        command.summary,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * How a slash command the user sent shows up in the transcript: right-aligned in
 * [commandColor] so it's visually distinct from an ordinary message. [waiting]
 * marks a command that is held until the current turn ends.
 */
@Composable
fun CommandBubble(text: String, waiting: Boolean = false) {
    Box(Modifier.fillMaxWidth()) {
        // Aligned to the end with 48dp of start padding, so a long command wraps before reaching
        // the left edge instead of spanning the full width.
        Card(
            modifier = Modifier.align(Alignment.CenterEnd).padding(start = 48.dp),
            colors = CardDefaults.cardColors(
                containerColor = commandColor,
            ),
        ) {
            Column(Modifier.padding(12.dp)) {
                // inverseOnSurface is used here, and for the indicator and hint below, to contrast
                // with the commandColor container.
                Text(text, color = MaterialTheme.colorScheme.inverseOnSurface)
                // The spinner and hint appear only while waiting is true; with the default of
                // false, the bubble holds just the command text.
                if (waiting) {
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Sized to a 12dp square with a 2dp stroke so it sits in line with the
                        // small hint text beside it.
                        CircularProgressIndicator(
                            modifier = Modifier.width(12.dp).height(12.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.inverseOnSurface,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "waiting for this turn to end",
                            color = MaterialTheme.colorScheme.inverseOnSurface,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
