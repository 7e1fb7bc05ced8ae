/*
 * Renders a code editor as a row: a right-aligned column of line numbers beside a horizontally
 * scrolling BasicTextField whose text is recolored by a VisualTransformation. The caller owns the
 * TextFieldValue and receives every edit through onValueChange. Two AlertDialogs follow, one for a
 * save conflict and one for leaving with unsaved edits. Neither dialog holds state; each only
 * forwards button clicks to the caller's callbacks.
 */
package com.example.aiapp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign

/**
 * Evaluates to 32768, typed Long by the L suffix.
 */
const val EDIT_LIMIT = 32 * 1024L

/**
 * The editable code area: a line-number gutter beside a single-buffer
 * [BasicTextField] with syntax highlighting. Horizontal scrolling is handled by
 * a [Box] wrapping the text field.
 */
@Composable
fun FileEditor(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    language: Language?,
    modifier: Modifier = Modifier,
) {
    val style = codeStyle().copy(color = MaterialTheme.colorScheme.onSurface)
    val hScroll = rememberScrollState()
    // The buffer can end with a newline (it decodes the file verbatim); a normal
    // editor shows no phantom number on that trailing empty line.
    val lineCount = value.text.removeSuffix("\n").count { it == '\n' } + 1
    val gutter = gutterWidth(lineCount, style)
    // Keyed on lineCount so the string is rebuilt only when the count changes; a count of 3 yields
    // "1\n2\n3".
    val lineNumbers = remember(lineCount) { (1..lineCount).joinToString("\n") }
    // Remembered per language so the highlighting transform is not rebuilt on
    // every recomposition.
    val transform = remember(language) {
        // The identity offset mapping fits only if highlight keeps the characters unchanged and
        // adds only styling, so cursor and selection offsets match one to one.
        VisualTransformation { text ->
            TransformedText(highlight(text.text, language), OffsetMapping.Identity)
        }
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // Uses the same style as the text field so row heights match and each number sits beside
        // its line; end alignment lines up widths such as 9 and 10.
        Text(
            lineNumbers,
            modifier = Modifier.width(gutter),
            style = style,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.width(GUTTER_GAP))
        // Scroll horizontally rather than wrap: unwrapped lines stay 1:1 with the
        // gutter.
        Box(Modifier.horizontalScroll(hScroll)) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = style,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                visualTransformation = transform,
            )
        }
    }
}

/**
 * Capitalizes only the first character of message for the title, so "file changed" becomes "File
 * changed". While busy, all three buttons are disabled and the confirm label reads "Saving...".
 */
@Composable
fun ConflictDialog(
    message: String,
    busy: Boolean,
    onOverwrite: () -> Unit,
    onReload: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(message.replaceFirstChar { it.uppercase() }) },
        text = { Text("Overwrite the remote file, reload the remote copy, or cancel?") },
        confirmButton = {
            TextButton(onClick = onOverwrite, enabled = !busy) {
                Text(if (busy) "Saving..." else "Overwrite")
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onReload, enabled = !busy) { Text("Reload") }
                TextButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
            }
        },
    )
}

/**
 * Cancel and dismissing the dialog both call onCancel; only the Discard button calls onDiscard.
 */
@Composable
fun UnsavedDialog(onDiscard: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Unsaved changes") },
        text = { Text("Leave and discard your unsaved changes?") },
        confirmButton = { TextButton(onClick = onDiscard) { Text("Discard") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
