package com.example.aiapp

import org.json.JSONObject

/** The strings of the array [name], or an empty list when there is no such array. */
private fun JSONObject.stringList(name: String): List<String> {
  // A missing array gives an empty list, but any other problem in the frame still throws
  // JSONException.
  val array = optJSONArray(name) ?: return emptyList()
  return (0 until array.length()).map { array.getString(it) }
}

/** Build a [SeqEvent] from one sequenced SSE frame. Unrecognized event types map to
 *  [SessionEvent.Unknown]. */
internal fun parseSeqEvent(json: String): SeqEvent {
  // Malformed JSON throws JSONException, and so does a missing field read with getString, getLong
  // or getJSONArray. optString reads give "" instead, which ifEmpty turns into null.
  val o = JSONObject(json)
  val event = when (val type = o.getString("type")) {
    "assistantText" -> SessionEvent.AssistantText(o.getString("delta"))
    "toolStart" -> SessionEvent.ToolStart(
      o.getString("id"),
      o.getString("tool"),
      o.get("input").toString(), // the raw JSON
    )
    "toolUpdate" -> SessionEvent.ToolUpdate(
      o.getString("id"),
      o.getString("output"),
    )
    "toolEnd" -> SessionEvent.ToolEnd(
      o.getString("id"),
      o.getString("output"),
    )
    "question" -> SessionEvent.Question(
      o.getString("id"),
      o.getString("prompt"),
      o.optString("header").ifEmpty { null },
      o.getJSONArray("options").let { options ->
        (0 until options.length()).map { i ->
          val obj = options.getJSONObject(i)
          // An absent field and an empty string both become null.
          QuestionOption(
            obj.getString("label"),
            obj.optString("description").ifEmpty { null },
            obj.optString("preview").ifEmpty { null },
          )
        }
      },
      o.optBoolean("multiSelect", false),
      o.optString("about").ifEmpty { null },
    )
    "answered" -> SessionEvent.Answered(
      o.getString("id"),
      o.getJSONArray("answers").let { answers ->
        (0 until answers.length()).map { answers.getString(it) }
      },
    )
    "image" -> SessionEvent.Image(
      o.getString("ref"),
      o.optString("about").ifEmpty { null },
    )
    "status" -> SessionEvent.Status(o.getString("state"))
    "usageDelta" -> SessionEvent.UsageDelta(
      o.getLong("tokens"),
      if (o.has("context")) o.getLong("context") else null,
    )
    "compacted" -> SessionEvent.Compacted(
      if (o.has("preTokens")) o.getLong("preTokens") else null,
      if (o.has("postTokens")) o.getLong("postTokens") else null,
      o.optString("trigger").ifEmpty { null },
    )
    "cleared" -> SessionEvent.Cleared
    "settings" -> SessionEvent.Settings(
      o.optString("model").ifEmpty { null },
      o.optString("permissionMode").ifEmpty { null },
    )
    "commandQueued" -> SessionEvent.CommandQueued(
      o.getString("id"),
      o.getString("text"),
    )
    "commandSent" -> SessionEvent.CommandSent(
      o.getString("id"),
      o.getString("text"),
    )
    "messageQueued" -> SessionEvent.MessageQueued(
      o.getString("id"),
      o.getString("text"),
      o.stringList("attachments"),
    )
    "messageDropped" -> SessionEvent.MessageDropped(o.getString("id"))
    "userMessage" -> SessionEvent.UserMessage(
      o.getString("text"),
      o.optString("id").ifEmpty { null },
      o.stringList("attachments"),
    )
    "peerMessage" -> SessionEvent.PeerMessage(
      o.getString("from"),
      o.getString("text"),
      if (o.has("turnStart")) o.getLong("turnStart") else null,
    )
    "error" -> SessionEvent.Error(o.getString("message"))
    else -> SessionEvent.Unknown(type)
  }
  // seq and ts are read for every frame, including unknown types, so a frame missing either throws
  // instead of returning a value.
  return SeqEvent(o.getLong("seq"), o.getDouble("ts"), event)
}

/** True while the session is running or compacting. */
internal fun sessionWorking(state: String): Boolean = state == "running" || state == "compacting"

/** The context-used figure after applying [event]: a usageDelta carrying a context sets it, a compacted
 *  replaces it with the post-compaction size, a cleared resets it to empty, anything else leaves it unchanged. */
internal fun contextAfter(current: Long?, event: SessionEvent): Long? = when (event) {
  is SessionEvent.UsageDelta -> event.context ?: current
  is SessionEvent.Compacted -> event.postTokens
  is SessionEvent.Cleared -> null
  else -> current
}
