package com.example.aiapp

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/** Pull the shared payload (files and/or text) out of an intent, or null when it
 *  carries nothing we handle. [serial] is passed through to the request. */
fun sharedContent(intent: Intent, serial: Int): ShareRequest? {
    // Any other action returns null without reading any extras.
    val uris: List<Uri> = when (intent.action) {
        Intent.ACTION_SEND -> listOfNotNull(
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        // A missing list becomes empty rather than null.
        Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(
            intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> return null
    }
    // Blank text counts as absent. With no URIs either, there is nothing to share.
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
    if (uris.isEmpty() && text == null) return null
    return ShareRequest(uris, text, serial)
}

/** A short "what will be attached" line. */
fun ShareRequest.summary(): String = when {
    uris.size == 1 -> "1 file to attach"
    uris.isNotEmpty() -> "${uris.size} files to attach"
    else -> "Text to attach"
}
