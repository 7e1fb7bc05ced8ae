/*
 * Renders the item at one index of a lazy list. It takes the importable from items, sets its
 * selected flag by checking the id against the selected set, and wraps its card in BusyItem with
 * that id's running entry.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal data class ImportableListItem(
    val items: List<Importable>,
    val selected: Set<String>,
    val running: Map<String, String>,
    val settling: (String) -> Boolean,
    val onToggle: (Importable) -> Unit,
    val selecting: Boolean,
    val onOpen: (Importable) -> Unit,
    val errors: Map<String, String>,
) {
  @Composable
  operator fun invoke(
      scope: LazyItemScope,
      index: Int,
  ) =
      with(scope) {
    // items[index] throws if the index is outside the list, so the index must come from this same
    // items list.
    val session = items[index]
    val isSelected = session.id in selected
    // running[session.id] is null when the id has no running entry, and the card uses the same
    // lookup to enable taps.
    BusyItem(running[session.id]) {
          ImportableCardItem(
              session = session,
              running = running,
              selected = isSelected,
              selecting = selecting,
              settling = settling,
              onToggle = onToggle,
              onOpen = onOpen,
              errors = errors,
          )
        }
  }
}
