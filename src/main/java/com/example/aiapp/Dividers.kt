/*
 * Draws transcript separator rows, with a text label set between two rules of one color. The
 * "Context cleared" row reuses this layout with a fixed label and color.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A labelled line across the full width: a divider on each side of the text.
 */
@Composable
fun TranscriptDivider(text: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so fillMaxWidth and the 8dp vertical padding are applied
    // after it. spacedBy leaves an 8dp gap on each side of the label.
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers take weight 1f, so they split the width left after the text equally,
        // keeping the label centered.
        HorizontalDivider(modifier = Modifier.weight(1f), color = color)
        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(modifier = Modifier.weight(1f), color = color)
    }
}

/**
 * The "Context cleared" divider.
 */
@Composable
fun ClearedRow(modifier: Modifier = Modifier) {
    TranscriptDivider("Context cleared", clearedColor, modifier)
}
