package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The rounded shape of the composer's bubble buttons and of the menus they open. */
val bubbleMenuShape = RoundedCornerShape(16.dp)

/** A small rounded button of the composer row. */
@Composable
fun BubbleButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    FilledTonalButton(onClick = onClick, shape = bubbleMenuShape, content = content)
}

/** A button showing [current] that opens a menu of [options]; picking one calls [onPick] with it. */
@Composable
fun PickerButton(current: String, options: List<String>, onPick: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open.value = true }) {
            Text(current, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }, shape = bubbleMenuShape) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        open.value = false
                        onPick(option)
                    },
                )
            }
        }
    }
}
