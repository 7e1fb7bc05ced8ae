package com.example.aiapp

/**
 * Compact duration from milliseconds:
 *   "123ms", "1.2s"                (sub-minute: 0 or 1 decimal)
 *   "1h 2m 5s", "3d 4h 5m 24s"     (every nonzero unit, larger first)
 */
internal fun formatMillis(ms: Long): String {
  if (ms < 0) return "-" + formatMillis(-ms)
  if (ms < 1_000L) return "${ms}ms"

  // Sub-minute: one decimal of seconds, shown as "1s" when the decimal is zero.
  if (ms < 60_000L) {
    // Rounds to the nearest tenth, e.g. 1_949ms gives 19 tenths, "1.9s"; 59_960ms rounds up to
    // "60s" rather than "1m".
    val tenths = (ms + 50L) / 100L // nearest tenth of a second
    val sec = tenths / 10L
    val frac = tenths % 10L
    return if (frac == 0L) "${sec}s" else "${sec}.${frac}s"
  }

  // Leftover milliseconds are truncated, e.g. 61_999ms gives "1m 1s".
  val totalSec = ms / 1_000L
  val units = listOf(
    "d" to totalSec / 86_400L,
    "h" to (totalSec / 3_600L) % 24L,
    "m" to (totalSec / 60L) % 60L,
    "s" to totalSec % 60L,
  )
  // Zero units are skipped, even in the middle, e.g. 3_605_000ms gives "1h 5s".
  return units
    .filter { it.second > 0L }
    .joinToString(" ") { "${it.second}${it.first}" }
}

/** Humanize a timing string: a plain millisecond number becomes a
 *  compact duration; anything else is shown as given. */
internal fun formatMillisText(text: String): String {
  val ms = text.trim().toLongOrNull() ?: return text
  return formatMillis(ms)
}
