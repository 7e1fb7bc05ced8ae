package com.example.aiapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Length of the chevron along its base.
private val CHEVRON_SPAN = 20.dp

// Extent along the pointing axis: height for Up/Down, width for Left/Right.
private val CHEVRON_DEPTH = 10.dp

// Two strokes joined at the tip; points return to the base on both sides.
@Composable
fun Chevron(
    pointing: Pointing,
    modifier: Modifier = Modifier,
    colour: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    val horizontal = pointing == Pointing.Left || pointing == Pointing.Right
    // Keyed on pointing and colour, so the draw lambda is rebuilt only when one of them changes.
    val draw = remember<DrawScope.() -> Unit>(pointing, colour) { { drawChevron(pointing, colour) } }
    Canvas(
        modifier = modifier.width(if (horizontal) CHEVRON_DEPTH else CHEVRON_SPAN)
            .height(if (horizontal) CHEVRON_SPAN else CHEVRON_DEPTH),
        onDraw = draw,
    )
}

private fun DrawScope.drawChevron(pointing: Pointing, colour: Color) {
    // Inset the ends by the stroke width so the round caps, which reach past each end point, stay
    // inside the canvas.
    val inset = 2.dp.toPx()
    val right = size.width - inset
    val bottom = size.height - inset
    val stroke = 2.dp.toPx()
    // For Up in a 20×10 dp box the base ends sit at (2, 8) and (18, 8) dp and the tip at (10, 2)
    // dp.
    drawLine(colour, chevronPoint(pointing, inset, right, bottom, 0f, 0f), chevronPoint(pointing, inset, right, bottom, 0.5f, 1f), stroke, cap = StrokeCap.Round)
    drawLine(colour, chevronPoint(pointing, inset, right, bottom, 0.5f, 1f), chevronPoint(pointing, inset, right, bottom, 1f, 0f), stroke, cap = StrokeCap.Round)
}

// Point in the chevron's local frame (across the base, towards the tip), mapped to its bounding box.
private fun chevronPoint(pointing: Pointing, inset: Float, right: Float, bottom: Float, across: Float, depth: Float): Offset = when (pointing) {
    Pointing.Up -> Offset(lerp(inset, right, across), lerp(bottom, inset, depth))
    Pointing.Down -> Offset(lerp(inset, right, across), lerp(inset, bottom, depth))
    // The tips face along x, so the axes are swapped.
    Pointing.Left -> Offset(lerp(right, inset, depth), lerp(inset, bottom, across))
    // Unlike Left, depth runs from low x to high x here, so the tip lands on the right edge.
    Pointing.Right -> Offset(lerp(inset, right, depth), lerp(inset, bottom, across))
}

/**
 * A fraction of 0 gives from and 1 gives to; 0.5 is the midpoint.
 */
private fun lerp(from: Float, to: Float, fraction: Float) = from + (to - from) * fraction
