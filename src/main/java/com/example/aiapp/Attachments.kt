package com.example.aiapp

import androidx.compose.foundation.layout.Row
import com.example.wgapplink.ServerSettings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic")

/** Whether an attachment ref names an image, by its extension. */
fun isImageRef(ref: String): Boolean = ref.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS

/** The file name an attachment ref shows as: its last path part. */
fun attachmentName(ref: String): String = ref.substringAfterLast('/')

/** A file name on one line, cut with an ellipsis when it does not fit. */
@Composable
fun FileName(name: String, modifier: Modifier = Modifier) {
    Text(name, modifier, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
}

/** One attachment of a message: an image thumbnail that opens on tap, or a file's name. */
@Composable
fun Attachment(settings: ServerSettings, sessionId: String, ref: String, onOpenImage: (String) -> Unit) {
    if (isImageRef(ref)) {
        SessionImage(settings, sessionId, ref, onOpenImage)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Glyph(FILE_GLYPH, size = MaterialTheme.typography.bodyMedium.fontSize)
            Spacer(Modifier.width(6.dp))
            FileName(attachmentName(ref))
        }
    }
}
