package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.text.lineSequence

/** Padding inside the peer-message card. */
private val CARD_PADDING = 12.dp

/** The head row of a peer message: "Message from <name>" and, while collapsed, its first
 *  non-blank line elided to a single line. Tapping the row calls [onToggle]. */
@Composable
fun PeerHeadRow(
    item: TranscriptItem.PeerNote,
    open: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.cardPiece(
            top = true,
            bottom = !open,   // closes the card, unless the body pieces follow below
            fill = CardDefaults.cardColors().containerColor,
            onPress = onToggle,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(text = "Message from ${item.from}", style = MaterialTheme.typography.titleSmall)
            if (!open) {
                Spacer(Modifier.width(8.dp))
                // Leading blank lines are skipped. If the text is empty or only blank lines, the
                // preview is an empty string.
                val firstLine = item.text.lineSequence()
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
                Text(
                    text = firstLine,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** One expanded part of a peer message's body, drawn on the card's container color with the
 *  block's own top spacing. Only the last piece rounds and pads the card's bottom. Tapping the
 *  piece, or a markdown tap inside it, calls [onToggle]. */
@Composable
fun PeerBlockRow(
    unit: TranscriptUnit.PeerBlock,
    replies: ParsedReplies,
    onToggle: () -> Unit,
) {
    Column(
        modifier = Modifier.cardPiece(
            top = false,
            bottom = unit.last,   // closes the card on its last piece
            fill = CardDefaults.cardColors().containerColor,
            onPress = onToggle,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Taps handled by the markdown content would not reach this column's clickable, so they
        // are routed to the same toggle.
        CompositionLocalProvider(LocalMarkdownTap provides rememberMarkdownTap(onToggle)) {
            MarkdownPiece(
                unit.text,
                unit.piece,
                replies,
                modifier = Modifier.padding(top = unit.spacing),
            )
        }
    }
}

/** Modifier for one piece of the peer card: fills the width, clips to the medium shape with only
 *  the [top]/[bottom] corners rounded, fills with [fill], and, when [onPress] is given, makes the
 *  piece clickable inside the clip. Adds [CARD_PADDING] on the start and end, and on the top or
 *  bottom only where [top]/[bottom] mark a card edge. */
@Composable
fun Modifier.cardPiece(
    top: Boolean,
    bottom: Boolean,
    fill: Color,
    onPress: (() -> Unit)? = null,
): Modifier {
    val full = MaterialTheme.shapes.medium
    val none = CornerSize(0.dp)
    // Only corners on a card edge are rounded, so stacked pieces join without notches. A piece
    // marked both top and bottom keeps all four corners.
    val shape = full.copy(
        topStart = if (top) full.topStart else none,
        topEnd = if (top) full.topEnd else none,
        bottomStart = if (bottom) full.bottomStart else none,
        bottomEnd = if (bottom) full.bottomEnd else none,
    )
    // Order matters here: clipping before the background keeps the fill inside the rounded
    // corners, and clipping before clickable keeps the press ripple inside them too. Padding comes
    // last, so it sits inside the clickable area and the whole piece, padding included, takes
    // taps.
    val base = this
        .fillMaxWidth()
        .clip(shape)
        .background(fill)
        .then(if (onPress != null) Modifier.clickable(onClick = onPress) else Modifier)
    // Vertical padding appears only at the card's edges, so inner pieces meet with no gap. Space
    // between blocks comes from each block's own top spacing.
    return base.padding(
        start = CARD_PADDING,
        top = if (top) CARD_PADDING else 0.dp,
        end = CARD_PADDING,
        bottom = if (bottom) CARD_PADDING else 0.dp,
    )
}
