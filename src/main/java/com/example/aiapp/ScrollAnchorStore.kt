/*
 * Saves and restores each session's ScrollAnchor as a "seq:offset:unit" string, keyed by session
 * id, in one private preferences file. Loading returns null when there is no entry or when seq or
 * offset fails to parse, so a malformed entry counts as no anchor.
 */
package com.example.aiapp

import android.content.Context
import androidx.core.content.edit

private const val ANCHORS = "session-scroll"

fun loadScrollAnchor(context: Context, sessionId: String): ScrollAnchor? {
    val raw = context.getSharedPreferences(ANCHORS, Context.MODE_PRIVATE)
        .getString(sessionId, null) ?: return null
    val parts = raw.split(':')
    val seq = parts.getOrNull(0)?.toLongOrNull() ?: return null
    val offset = parts.getOrNull(1)?.toIntOrNull() ?: return null
    val unit = parts.getOrNull(2)?.toIntOrNull() ?: 0   // a missing or invalid unit loads as 0
    return ScrollAnchor(seq, offset, unit)
}

fun saveScrollAnchor(context: Context, sessionId: String, anchor: ScrollAnchor?) {
    val prefs = context.getSharedPreferences(ANCHORS, Context.MODE_PRIVATE)
    prefs.edit {
        // A null anchor deletes the entry, so the next load returns null rather than a stale
        // position.
        if (anchor == null) remove(sessionId) else putString(sessionId, "${anchor.seq}:${anchor.offset}:${anchor.unit}")
    }
}
