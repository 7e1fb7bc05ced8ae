/*
 * Defines composable button labels whose RowScope receiver fits row-based button content slots;
 * both delete labels use the theme's error color.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

val importCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Renders the same as deleteButtonLabel, but changing one leaves the other as it is.
 */
val deleteConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

val importButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Import")
}
