package com.example.aiapp

/** Tap a row: toggle it, unless its id is still settling. */
internal class ToggleImportable(
  private val settling: (String) -> Boolean,
  private val session: Importable,
  private val onToggle: (Importable) -> Unit,
) : () -> Unit {
  override fun invoke() {
    // A tap on a settling row is dropped, not queued.
    if (settling(session.id)) return
    onToggle(session)
  }
}
