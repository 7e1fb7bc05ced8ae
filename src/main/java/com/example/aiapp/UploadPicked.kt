package com.example.aiapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import com.example.wgapplink.ServerSettings

/**
 * Uploads a picked file to the session's attachments and returns the server's attachment id.
 * An image larger than [maxImageEdge] on its longer side is scaled down to it first; anything
 * else goes up as its own bytes.
 */
fun uploadPicked(context: Context, settings: ServerSettings, sessionId: String, uri: Uri, maxImageEdge: Int?): String {
    val resolver = context.contentResolver
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "attachment"
    if (mime.startsWith("image/") && maxImageEdge != null) {
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null && maxOf(bitmap.width, bitmap.height) > maxImageEdge) {
            val scale = maxImageEdge.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true,
            )
            return uploadAttachment(settings, sessionId, "image/jpeg", name.substringBeforeLast('.') + ".jpg") { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
        }
    }
    return uploadAttachment(settings, sessionId, mime, name) { out ->
        resolver.openInputStream(uri)?.use { it.copyTo(out) } ?: throw ApiException("Can't read $name")
    }
}
