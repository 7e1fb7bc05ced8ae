package com.example.aiapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

// Process-wide counters and timings for debugging.
object DebugStats {
    private val counts = ConcurrentHashMap<String, AtomicLong>()
    private val nanos = ConcurrentHashMap<String, AtomicLong>()
    private val worst = ConcurrentHashMap<String, AtomicLong>()

    /**
     * computeIfAbsent creates each cell once, so concurrent first calls for a name share one
     * counter.
     */
    private fun at(map: ConcurrentHashMap<String, AtomicLong>, name: String) =
        map.computeIfAbsent(name) { AtomicLong() }

    fun count(name: String, by: Long = 1) {
        at(counts, name).addAndGet(by)
    }

    // Raises the count to at least value; never lowers it.
    fun atLeast(name: String, value: Long) {
        val cell = at(counts, name)
        // Retries when another thread changes the cell between the read and compareAndSet; stops
        // once the stored value is at least value.
        while (true) {
            val seen = cell.get()
            if (value <= seen || cell.compareAndSet(seen, value)) return
        }
    }

    // Counts one occurrence, adds its elapsed nanoseconds and keeps the worst.
    fun record(name: String, elapsed: Long) {
        count(name)
        at(nanos, name).addAndGet(elapsed)
        val cell = at(worst, name)
        // Same retry loop as atLeast, so concurrent records never lose a larger worst time.
        while (true) {
            val seen = cell.get()
            if (elapsed <= seen || cell.compareAndSet(seen, elapsed)) return
        }
    }

    // Times a block and records it under name, even if it throws.
    fun <T> timed(name: String, body: () -> T): T {
        val start = System.nanoTime()
        try {
            return body()
        } finally {
            record(name, System.nanoTime() - start)
        }
    }

    fun reset() {
        counts.clear()
        nanos.clear()
        worst.clear()
    }

    // One line per counter, sorted by name, with timings where any were recorded.
    fun lines(): List<String> = counts.keys.sorted().map { name ->
        val n = counts[name]?.get() ?: 0L
        // Counters fed only by count or atLeast have no timings and print just their number.
        val total = nanos[name]?.get() ?: 0L
        if (total == 0L) "  $name: $n"
        else "  $name: $n, ${ms(total)}ms total, ${ms(total / n.coerceAtLeast(1))}ms mean, ${ms(worst[name]?.get() ?: 0L)}ms worst"
    }

    /**
     * Gives 0 for a name that has never been timed.
     */
    fun nanosOf(name: String): Long = nanos[name]?.get() ?: 0L

    /**
     * 1,500,000 ns is printed as "1.5".
     */
    private fun ms(nanos: Long): String = "%.1f".format(nanos / 1_000_000.0)
}

/**
 * Splits the draw phase into what the transcript's own measure, place and
 * record rows explain and what is left over, as per-frame lines.
 */
internal fun drawAccounting(drawNanos: Long, frames: Int): List<String> {
    // Returning empty here keeps per and pct from dividing by zero, and it makes debugReport leave
    // out the whole "where the draw phase went" section.
    if (frames == 0 || drawNanos == 0L) return emptyList()

    // What the transcript accounts for, from the transcript's own rows.
    val measure = DebugStats.nanosOf("measure: the whole transcript")
    val place = DebugStats.nanosOf("place: the whole transcript")
    val draw = DebugStats.nanosOf("draw: the whole transcript")
    // The draw row's total goes into draw, which is printed as "record".
    val transcript = measure + place + draw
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
        "    the transcript: ${per(transcript)}ms (measure ${per(measure)}, " +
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
