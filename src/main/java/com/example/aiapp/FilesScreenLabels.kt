/*
 * Defines composable text lambdas for a files screen: a placeholder for an empty list, and plain
 * labels for a name field and a cancel button.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets this be passed where a lazy list item is expected; it draws
 * muted small text with 16dp padding.
 */
val emptyListItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Nothing here",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

val nameLabel: @Composable () -> Unit = {
    Text("Name")
}

val filesCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
