package com.example.aiapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.wgapplink.ServerSettings

// Thumbnail edge length.
private val THUMBNAIL = 64.dp

// Upper bound for a filename chip's width.
private val FILE_TILE_WIDTH = 200.dp

/**
 * The row above the composer showing [refs] that are staged for the next
 * message. Images show a small thumbnail, anything else a filename
 * chip; a subtle close badge marks each as removable. Renders nothing when there
 * is nothing staged, so it costs no height on the empty path.
 */
@Composable
fun PendingAttachments(
    settings: ServerSettings,
    sessionId: String,
    refs: List<String>,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (refs.isEmpty()) return
    Row(
        modifier
            // A row of several attachments must scroll rather than grow
            // unboundedly; an unconstrained horizontal scroll sizes to content.
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each callback passes the ref string itself, so the caller removes by value.
        refs.forEach { ref ->
            if (isImageRef(ref)) {
                PendingThumbnail(settings, sessionId, ref) { onRemove(ref) }
            } else {
                PendingFile(ref) { onRemove(ref) }
            }
        }
    }
}

@Composable
private fun PendingThumbnail(
    settings: ServerSettings,
    sessionId: String,
    ref: String,
    onRemove: () -> Unit,
) {
    // The loader yields both a bitmap and a failure flag; the tile below turns them into image,
    // error mark or spinner.
    val (bitmap, failed) = rememberSessionBitmap(settings, sessionId, ref)
    // Reserve the exact tile size whether the pixel is loaded, loading, or
    // failed, so landing pixels never reflow the row above the composer.
    val tileShape = RoundedCornerShape(8.dp)
    // Clip comes before border, background and clickable so the fill and touch ripple stay inside
    // the rounded corners. The whole tile is the remove target.
    Box(
        modifier = Modifier
            .size(THUMBNAIL)
            .clip(tileShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, tileShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onRemove)
            .semantics { contentDescription = "Attached image, tap to remove" },
        contentAlignment = Alignment.Center,
    ) {
        when {
            // Bitmap is checked first, so a loaded image wins even if failed is also set. The
            // image has no description of its own because the tile's semantics already announce
            // it.
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(THUMBNAIL),
                contentScale = ContentScale.Crop,
            )
            failed -> Text(
                "!",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        }
        // The "x" badge.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(2.dp)
                .size(20.dp)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.75f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The badge only marks the tile as removable; it has no click handler, so a tap
            // anywhere on the tile removes it.
            Glyph(CLOSE_GLYPH, colour = MaterialTheme.colorScheme.onSurface, size = 12.sp)
        }
    }
}

@Composable
private fun PendingFile(ref: String, onRemove: () -> Unit) {
    val name = attachmentName(ref)
    val tileShape = RoundedCornerShape(8.dp)
    // Height matches THUMBNAIL so file chips line up with image tiles; width follows the name.
    // Padding comes after clickable, so the padded edges also respond to taps.
    Row(
        modifier = Modifier
            .height(THUMBNAIL)
            .clip(tileShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, tileShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onRemove)
            .semantics { contentDescription = "Attached file $name, tap to remove" }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cap keeps a long name from pushing the close glyph far along the scrolling row.
        FileName(name, Modifier.widthIn(max = FILE_TILE_WIDTH))
        Spacer(Modifier.width(6.dp))
        Glyph(CLOSE_GLYPH, colour = MaterialTheme.colorScheme.onSurface, size = 12.sp)
    }
}
