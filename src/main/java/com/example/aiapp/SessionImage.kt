package com.example.aiapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a session file off the main thread and decodes it into a bitmap.
 * A failed fetch or undecodable bytes mark the result as unavailable, so the
 * placeholder doesn't spin forever.
 */
@Composable
fun rememberSessionBitmap(
    settings: ServerSettings,
    sessionId: String,
    ref: String,
): SessionBitmap {
    // Keyed on ref, so a new ref starts again from the loading state (null, false) rather than
    // showing the old image.
    val result = remember(ref) {
        mutableStateOf(SessionBitmap(null, false))
    }
    // Keyed only on ref. A new ref cancels the running fetch and starts another, but a change to
    // settings or sessionId alone doesn't refetch.
    LaunchedEffect(ref) {
        // Only ApiException marks the image unavailable. Other errors, including the cancellation
        // when ref changes, still propagate.
        result.value = try {
            val bytes = withContext(Dispatchers.IO) {
                fetchSessionFile(settings, sessionId, ref)
            }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            // unavailable is true exactly when decoding gave no bitmap.
            SessionBitmap(bmp, bmp == null)
        } catch (_: ApiException) {
            SessionBitmap(null, true)
        }
    }
    return result.value
}

@Composable
fun SessionImage(
    settings: ServerSettings,
    sessionId: String,
    ref: String,
    onOpen: (ref: String) -> Unit,
) {
    val (bitmap, unavailable) = rememberSessionBitmap(settings, sessionId, ref)
    // Thumbnails are four lines of body text tall.
    val height = thumbnailHeight()
    // Thumbnail height in pixels, used to pick the scaling filter.
    val smallHeightPx = with(LocalDensity.current) { height.roundToPx() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Three states: loading (null, false), failed (null, true) and loaded.
        if (bitmap == null) {
            if (unavailable) {
                Text(
                    text = "[image $ref unavailable]",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                LoadingImage(height = height)
            }
        } else {
            // For example, a 40px-tall source in a 192px thumbnail draws with None, and a 1000px
            // source draws with High.
            Image(
                bitmap = bitmap,
                contentDescription = "Attached image, tap to view full screen",
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onOpen(ref) },
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit,
                // None when the image is enlarged, keeping its pixels sharp;
                // High when it is scaled down.
                filterQuality = enlargingFilter(bitmap.height, smallHeightPx),
            )
        }
    }
}

/**
 * Full-screen view of one session image, shown in a [Dialog]. Tapping
 * anywhere dismisses it.
 */
@Composable
fun SessionImageViewer(
    settings: ServerSettings,
    sessionId: String,
    ref: String,
    onClose: () -> Unit,
) {
    // This call site keeps its own state, separate from the thumbnail's, so the viewer opens in
    // the loading state.
    val (bitmap, unavailable) = rememberSessionBitmap(settings, sessionId, ref)
    Dialog(
        onDismissRequest = onClose,
        // Use the full window width instead of the platform's default dialog width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Opaque black backdrop; a tap anywhere closes the viewer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap == null) {
                if (unavailable) {
                    Text(
                        text = "Image $ref is unavailable",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White,
                    )
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            } else {
                ZoomableImage(bitmap)
            }
        }
    }
}

private val LOADING_SPINNER = 24.dp

@Composable
private fun LoadingImage(height: Dp) {
    // Square placeholder as tall as the thumbnail.
    Box(
        modifier = Modifier
            .size(height)
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // A fixed-size spinner, so it stays small however tall the placeholder is.
        CircularProgressIndicator(modifier = Modifier.size(LOADING_SPINNER), strokeWidth = 2.dp)
    }
}

@Composable
private fun thumbnailHeight(): Dp {
    val lineHeight = MaterialTheme.typography.bodyLarge.lineHeight
    val density = LocalDensity.current
    return remember(lineHeight, density) {
        // With no line height, falls back to 96.dp. Otherwise, for example, a 24.sp line at font
        // scale 1.0 gives 96.dp, and at font scale 1.5 gives 144.dp.
        if (lineHeight.isUnspecified) 96.dp
        else with(density) { (lineHeight * 4f).toDp() }
    }
}

/**
 * Nearest-neighbour [FilterQuality.None] when the image is drawn larger than
 * its source, keeping its pixels sharp; [FilterQuality.High] when it is
 * drawn at or below its source size.
 */
private fun enlargingFilter(sourceHeight: Int, drawnHeight: Int): FilterQuality =
    if (sourceHeight < drawnHeight) FilterQuality.None else FilterQuality.High

@Composable
private fun ZoomableImage(bitmap: ImageBitmap) {
    // Pinch to zoom between 1x and 8x; panning only applies while zoomed in.
    var scale by remember { mutableFloatStateOf(1f) }
    // The offsets survive recomposition but start again at zero when the viewer is reopened.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Nearest-neighbour at every zoom level, so enlarged pixels stay sharp.
    Image(
        bitmap = bitmap,
        contentDescription = "Attached image",
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Scale is clamped to 1x–8x before the offset check, so a pinch that ends at 1x
                // recentres the image in the same event.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 8f)
                    if (scale > 1f) {
                        offsetX += pan.x
                        offsetY += pan.y
                    } else {
                        offsetX = 0f
                        offsetY = 0f
                    }
                }
            }
            .graphicsLayer {
                // Scaling is about the layer's centre, the default transform origin, and the
                // translation is in pixels.
                scaleX = scale
                scaleY = scale
                translationX = offsetX
                translationY = offsetY
            },
        contentScale = ContentScale.Fit,
        filterQuality = FilterQuality.None,
    )
}
