package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp

/**
 * Index of the first unit in the list, because the "below" item always sits at index 0.
 */
const val UNITS_START = 1

val TRANSCRIPT_SPACING = 8.dp
val TRANSCRIPT_PADDING = PaddingValues(16.dp)

/** The size of the spinner shown while older history is available. */
internal val HISTORY_SPINNER = 24.dp

/**
 * The always-bottom conversation list, laid out with `reverseLayout`, so the bottom is the
 * zero scroll position. [below] is placed as the first item so it sits at the very bottom;
 * [units] follow it upwards, each drawn by [unit].
 *
 * Every unit carries the gap that belongs above it, so the spacing is part of the item itself.
 *
 * [moreHistory] adds a spinner item at the top of the list.
 */
@Composable
fun TranscriptList(
    units: List<TranscriptUnit>,
    state: LazyListState,
    moreHistory: Boolean,
    selection: SelectionState,
    modifier: Modifier = Modifier,
    below: @Composable () -> Unit,
    unit: @Composable (TranscriptUnit) -> Unit,
) {
    // The one selection container for the whole chat -- lazy items are separate layouts, so a
    // drag selection cannot span turns without this.
    SelectionContainer(selection) {
        // Times measure and place of the whole transcript with a pass-through layout.
        val measured = modifier.layout { measurable, constraints ->
            val start = System.nanoTime()
            // The child is measured with the incoming constraints and reported at its own size, so
            // timing leaves the layout unchanged.
            val placeable = measurable.measure(constraints)
            DebugStats.record("measure: the whole transcript", System.nanoTime() - start)
            layout(placeable.width, placeable.height) {
                // This block runs in the placement phase after measuring returns, so placement
                // gets its own timing.
                val placeStart = System.nanoTime()
                placeable.place(0, 0)
                DebugStats.record("place: the whole transcript", System.nanoTime() - placeStart)
            }
        }
        // Times drawing of the whole transcript.
        val timedModifier = measured.drawWithContent {
            val start = System.nanoTime()
            // This covers drawing every visible item, since they all draw inside this node.
            drawContent()
            DebugStats.record("draw: the whole transcript", System.nanoTime() - start)
        }
        LazyColumn(
            modifier = timedModifier,
            state = state,
            contentPadding = TRANSCRIPT_PADDING,
            reverseLayout = true,
        ) {
            // First item == bottom.
            item("below", contentType = "below") { below() }
            // Keys must be unique and must not equal "below" or "history", because LazyColumn
            // rejects duplicate keys. Stable keys also keep the scroll position on the same unit
            // when units are inserted. Units of the same class share a content type, so their
            // compositions can be reused.
            items(
                count = units.size,
                key = { units[it].key },
                contentType = { units[it]::class },
            ) { i ->
                val item = units[i]
                // This counts every composition of the item, including recompositions, not only
                // its first appearance.
                DebugStats.count("unit composed")
                // The gap above the unit is its own.
                Box(Modifier.fillMaxWidth().padding(top = item.gap)) {
                    unit(item)
                }
            }
            // With reverseLayout this footer sits at the top, after the oldest unit.
            if (moreHistory) {
                // This item is declared last so it is the top-most item. Its fixed key means
                // showing or hiding it never changes unit keys or indices.
                item(
                    "history",
                    contentType = "history",
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = TRANSCRIPT_SPACING),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(Modifier.size(HISTORY_SPINNER))
                    }
                }
            }
        }
    }
}
