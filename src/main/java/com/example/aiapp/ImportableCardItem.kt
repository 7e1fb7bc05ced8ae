/*
 * Wraps an importable's content in a full-width card whose tap and long press either toggle
 * selection or open the session. Selected cards take secondary-container colours, and others use
 * the defaults.
 */
package com.example.aiapp

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ImportableCardItem(
    session: Importable,
    running: Map<String, String>,
    selected: Boolean,
    selecting: Boolean,
    settling: (String) -> Boolean,
    onToggle: (Importable) -> Unit,
    onOpen: (Importable) -> Unit,
    errors: Map<String, String>,
) {
  val cardColors =
      if (selected) {
        CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        )
      } else {
        CardDefaults.cardColors()
      }
  // A tap toggles when selecting is true or settling(id) is true, and opens otherwise; a long
  // press toggles only when settling(id) is false. For example, with settling true and selecting
  // false, a tap toggles and a long press does nothing.
  Card(
      // Taps are disabled while this importable is running.
      modifier =
          Modifier.fillMaxWidth().padding(vertical = 4.dp).combinedClickable(
              enabled = running[session.id] == null,
              onClick = {
                if (selecting || settling(session.id)) onToggle(session) else onOpen(session)
              },
              onLongClick = { if (!settling(session.id)) onToggle(session) },
          ),
      colors = cardColors,
  ) {
    // The Card's ColumnScope receiver is handed to the content object.
    ImportableCardContent(session, errors)(this)
  }
}
