package com.example.aiapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

/** What the notification tap opens: the session it was about. */
fun sessionIntent(context: Context, sessionId: String): Intent =
    Intent(context, MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .setData(
            Uri.Builder()
                .scheme("aiapp")
                .authority("session")
                .appendPath(sessionId)
                .build()
        )

/** The session a tap was about, or null when it was not one of ours. */
fun notifiedSessionId(uri: Uri): String? =
    if (uri.scheme == "aiapp" && uri.host == "session") uri.lastPathSegment else null

/** The line a notification shows under its title for [kind]. */
fun attentionLine(kind: String): String = when (kind) {
    "awaitingInput" -> "Waiting for you"
    else -> "Finished"
}

/** Decodes one notification frame, as [NotificationService] receives it. */
fun parseNotification(json: String): SessionNotification {
    // getString throws JSONException when sessionId, title or kind is missing. "at" alone defaults
    // to 0.0.
    val payload = JSONObject(json)
    return SessionNotification(
        sessionId = payload.getString("sessionId"),
        title = payload.getString("title"),
        kind = payload.getString("kind"),
        at = payload.optDouble("at", 0.0),
    )
}
