/*
 * A labelled single-choice row of chips: a chip shows selected when its option equals chosen, so a
 * null chosen selects none. Every tap, even on the selected chip, goes to onChoose, and the caller
 * keeps the choice.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** A labelled row of chips, one for each option; the chosen one shows selected. */
@Composable
fun ChipGroup(label: String, options: List<String>, chosen: String?, onChoose: (String) -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The chips wrap onto new lines when they do not fit across.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(selected = option == chosen, onClick = { onChoose(option) }, label = { Text(option) })
            }
        }
    }
}
