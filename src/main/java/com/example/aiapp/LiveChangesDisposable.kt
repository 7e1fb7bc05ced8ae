package com.example.aiapp

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicReference

/** Close the open change stream, if any, on dispose. */
class LiveChangesDisposable(private val liveChanges: AtomicReference<ImportableStream?>) :
  DisposableEffectResult {
  override fun dispose() {
    // Reads whatever stream is stored when disposed; does nothing when none is.
    liveChanges.get()?.close()
  }
}
