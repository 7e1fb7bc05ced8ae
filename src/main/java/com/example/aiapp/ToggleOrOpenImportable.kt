package com.example.aiapp

/** Tap a row: toggle it while picking or when it is in use, otherwise open it. A settling row ignores
 *  the tap. */
internal class ToggleOrOpenImportable(
  private val settling: (String) -> Boolean,
  private val session: Importable,
  private val selecting: Boolean,
  private val onToggle: (Importable) -> Unit,
  private val onOpen: (Importable) -> Unit,
) : () -> Unit {
  override fun invoke() {
    if (settling(session.id)) return
    when {
      // A row in use only toggles, never opens, even outside picking; inUse must be exactly "yes".
      selecting || session.inUse == "yes" -> onToggle(session)
      else -> onOpen(session)
    }
  }
}
