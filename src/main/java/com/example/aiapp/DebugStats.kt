package com.example.aiapp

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
