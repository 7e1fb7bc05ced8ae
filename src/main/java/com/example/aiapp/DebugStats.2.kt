package com.example.aiapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Splits the draw phase into what the transcript's own measure, place and
 * record rows explain and what is left over, as per-frame lines.
 */
internal fun drawAccounting(drawNanos: Long, frames: Int): List<String> {
    // Returning empty here keeps per and pct from dividing by zero, and it makes debugReport leave
    // out the whole "where the draw phase went" section.
    if (frames == 0 || drawNanos == 0L) return emptyList()

    // What the transcript accounts for, from the transcript's own rows.
    val record = DebugStats.nanosOf("measure: the whole transcript")
    // The measure row's total goes into record, and the output labels record as measure, so the
    // output names stay correct.
    val place = DebugStats.nanosOf("place: the whole transcript")
    val draw = DebugStats.nanosOf("draw: the whole transcript")
    // The draw row's total goes into draw, which is printed as "record".
    val transcript = record + place + draw
    // The part of the phase the transcript doesn't explain, never negative.
    val rest = (drawNanos - transcript).coerceAtLeast(0L)

    // This is milliseconds per frame, to two places. For example, 33,000,000 ns over 2 frames
    // gives "16.50".
    fun per(ns: Long): String = "%.2f".format(ns / 1e6 / frames)
    // Integer division rounds down, so 5 ms out of 20 ms gives "25%" and 1 ns out of 3 ns gives
    // "0%".
    fun pct(ns: Long): String = if (drawNanos == 0L) "n/a" else "${ns * 100 / drawNanos}%"

    return listOf(
        "  draw phase ${per(drawNanos)}ms per frame, of which:",
        "    the transcript: ${per(transcript)}ms (measure ${per(record)}, " +
                "place ${per(place)}, record ${per(draw)})",
        "    everything else: ${per(rest)}ms (${pct(rest)})",
    )
}

/**
 * The text "Copy report" puts on the clipboard.
 *
 * The crash goes first, right after the device line, ahead of the numbers.
 */
internal fun debugReport(
    device: String,
    transcript: List<String>,
    frames: List<String>,
    accounting: List<String>,
    crash: String?,
    extra: List<String> = emptyList(),
) = buildString {
    appendLine("ai-app render report")
    appendLine(device)
    appendLine()

    if (crash != null) {
        appendLine("last crash:")
        // Trimming first stops a trailing newline from adding an empty indented line.
        crash.trimEnd().lines().forEach { appendLine("  $it") }
        appendLine()
    }

    appendLine("transcript:")
    transcript.forEach { appendLine(it) }
    appendLine()

    appendLine("frames:")
    frames.forEach { appendLine(it) }
    appendLine()

    if (accounting.isNotEmpty()) {
        appendLine("where the draw phase went:")
        accounting.forEach { appendLine(it) }
        appendLine()
    }

    appendLine("work since this was last copied:")
    val stats = DebugStats.lines()
    if (stats.isEmpty()) appendLine("  nothing recorded") else stats.forEach { appendLine(it) }

    if (extra.isNotEmpty()) {
        appendLine()
        appendLine("bench:")
        extra.forEach { appendLine(it) }
    }
}

internal fun Context.copyToClipboard(label: String, text: String) {
    // If no clipboard service is returned, nothing is copied and no error is raised.
    ContextCompat.getSystemService(this, ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(label, text))
}
