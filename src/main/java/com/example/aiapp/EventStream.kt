package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** SSE event name of a frame that asks for a reset instead of carrying a session event. */
private const val RESET_EVENT = "reset"

/**
 * A sequenced SSE feed for one session: `/sessions/{id}/events?after=<seq>`.
 */
internal class EventStream(settings: ServerSettings, private val sessionId: String) {
  private val stream = Sse(settings)

  fun close() = stream.close()

  /**
   * Stream frames after [after].
   *
   * A [RESET_EVENT] frame runs [onReset] and is never delivered to [onEvent]; every other
   * non-empty frame is passed to [onEvent] as its raw data and its parsed [SeqEvent].
   */
  fun run(
    after: Long,
    onOpen: () -> Unit,
    onReset: () -> Unit,
    onEvent: (data: String, event: SeqEvent) -> Unit,
  ) {
    // The reset check comes before the data check, so a reset frame calls onReset even when its
    // data is empty. Other frames with empty data are dropped, so parseSeqEvent never gets an
    // empty string.
    stream.run("/sessions/$sessionId/events?after=$after", onOpen) { kind, data ->
      if (kind == RESET_EVENT) onReset()
      else if (data.isNotEmpty()) onEvent(data, parseSeqEvent(data))
    }
  }
}
