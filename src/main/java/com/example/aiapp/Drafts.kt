package com.example.aiapp

import android.content.Context

private const val DRAFTS = "session-drafts"

/** The unsent compose text for a session, kept in shared preferences; "" when none. */
internal fun loadDraft(context: Context, sessionId: String): String =
  context.getSharedPreferences(DRAFTS, Context.MODE_PRIVATE).getString(sessionId, "").orEmpty()

/** Persist (or clear, when empty) a session's unsent compose text. */
internal fun saveDraft(context: Context, sessionId: String, text: String) {
  val prefs = context.getSharedPreferences(DRAFTS, Context.MODE_PRIVATE).edit()
  // Removing the key on empty text means an absent entry and a cleared draft both load as "".
  if (text.isEmpty()) prefs.remove(sessionId) else prefs.putString(sessionId, text)
  // apply() writes to disk in the background without blocking the caller; the new value is visible
  // to reads right away.
  prefs.apply()
}
