package com.example.aiapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp

// Paging and timing constants for the session screen.
private const val HISTORY_PAGE = 40
private const val HISTORY_SCREENS = 6
private const val ONE_TAP_MS = 250L

private const val RESTORE_PAGE_CUSHION = 400
private const val RESTORE_PAGE_MAX = 4000

// Size of the loading spinner.
private val LOADING_SPINNER = 48.dp

// Measured height of a composable, kept across recompositions.
private class LastHeight { var value: Int? = null }

// While hold.key == key, the next height change after the first measurement
// is reported with its delta, then the hold is consumed.
@Composable
private fun Modifier.holdTopEdge(
    key: Any?,
    hold: TopEdgeHold,
    onResize: (delta: Int) -> Unit,
): Modifier {
    val last = remember { LastHeight() }
    return onSizeChanged(remember(last, hold, key, onResize) {
        { size ->
            val previous = last.value
            // Updated on every measurement, even without a matching hold, so a delta covers only
            // the latest change; e.g. 300 then 360 reports 60.
            last.value = size.height
            if (previous != null && previous != size.height && hold.key == key) {
                // Cleared before calling onResize, so one hold reports at most one delta.
                hold.key = null
                onResize(size.height - previous)
            }
        }
    })
}
