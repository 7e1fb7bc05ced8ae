/*
 * Draws the body of one importable's card as a padded column. A top row holds the title and the
 * relative modified time. Below it come an optional working-directory line, a stats line, an
 * optional warning and an optional error looked up by the session's id. The data class holds the
 * session and the error map, and the caller invokes it with the card's ColumnScope.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal data class ImportableCardContent(
    val session: Importable,
    val errors: Map<String, String>,
) {
  @Composable
  operator fun invoke(
      scope: ColumnScope,
  ) =
      with(scope) {
    Column(modifier = Modifier.padding(12.dp)) {
              Row(verticalAlignment = Alignment.Top) {
                // Weight 1f gives the title all leftover row width, so the time keeps its natural
                // width at the right edge and a long title wraps instead of pushing it out.
                Text(
                    session.title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    relativeTime(session.modified),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
              }
              Spacer(Modifier.height(4.dp))
              // ifEmpty turns an empty cwd into null, so no blank line is drawn; StartEllipsis
              // trims the front of a long path so its final folders stay visible.
              session.cwd.ifEmpty { null }?.let { cwd ->
                Text(
                    cwd,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.StartEllipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
              }
              Text(
                  statsOf(session),
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodySmall,
              )
              warningOf(session)?.let { warning ->
                Text(warning, color = warningColor, style = MaterialTheme.typography.bodySmall)
              }
              // The spacer sits inside let, so the extra 4dp gap appears only when the errors map
              // holds an entry for this id.
              errors[session.id]?.let { error ->
                Spacer(Modifier.height(4.dp))
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
              }
            }
  }
}
