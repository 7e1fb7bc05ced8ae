package com.example.aiapp

import androidx.compose.runtime.MutableState

/** Run the import stream, folding each change into the rows' running work, errors and list. */
internal suspend fun runImportStream(
  stream: ImportableStream,
  running: MutableState<Map<String, String>>,
  sessions: MutableState<LoadState<List<Importable>>>,
  rowErrors: MutableState<Map<String, String>>,
) {
  // A started event with no operation still marks the session running, labelled "waiting".
  stream.run({}) { change ->
    when (change.state) {
      "started" -> {
        running.value = running.value + (change.session to (change.operation ?: "waiting"))
      }
      "failed" -> {
        running.value = running.value - change.session
        // A failure clears the running mark and keeps a message, with a fallback when none is
        // given.
        rowErrors.value = rowErrors.value + (change.session to (change.message ?: "Didn't work"))
      }
      "finished" -> {
        running.value = running.value - change.session
        sessions.forgetSession(change.session)
      }
      else -> {}
    }
  }
}

// Drops one session from a loaded list; while loading or failed, this does nothing.
private fun MutableState<LoadState<List<Importable>>>.forgetSession(id: String) {
  val current = value
  if (current is LoadState.Loaded) value = LoadState.Loaded(current.value.filter { it.id != id })
}
