/*
 * Shows any composable content either normally or in a busy state, depending only on whether label
 * is null. BusyItem turns that into a flag for the private busy modifier on the content's box, and
 * stacks an overlay sized to that content. No state is kept; every recomposition recomputes both
 * from label.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.unit.dp

/**
 * While `label` is non-null the content is faded and desaturated, and a
 * spinner + caption is drawn over it; pass null to show content normally.
 */
@Composable
fun BusyItem(label: String?, content: @Composable () -> Unit) {
    // Box draws its children in declaration order, so the overlay declared after the content
    // appears above it.
    Box {
        Box(Modifier.busy(label != null)) { content() }
        label?.let {
            // matchParentSize takes no part in sizing the outer box, so the content alone sets the
            // item's size and the overlay never enlarges it.
            Box(
                Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .width(16.dp)
                            .height(16.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

// Halves the alpha and draws the content through a low-saturation color filter layer.
private fun Modifier.busy(isBusy: Boolean): Modifier {
    // Idle content gets the receiver back unchanged, with no graphics layer or draw hook added.
    if (!isBusy) return this
    return this
        .graphicsLayer { alpha = 0.5f }
        .drawWithContent {
            // Everything drawn between saveLayer and restore goes to an offscreen layer that is
            // composited through the paint's filter, so drawContent must sit between them.
            drawIntoCanvas { canvas ->
                canvas.saveLayer(Rect(Offset.Zero, size), Paint().apply {
                    // A saturation of 0.2 keeps a fifth of the original saturation, where 1 leaves
                    // colors unchanged and 0 gives grayscale.
                    colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.2f) })
                })
                drawContent()
                canvas.restore()
            }
        }
}
