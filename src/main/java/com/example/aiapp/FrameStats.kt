/*
 * Collects per-frame timing from the platform's frame-metrics callback into bounded sample lists
 * and reports them as percentile lines. RecordFrames registers a listener on the hosting
 * activity's window, with callbacks delivered on its own HandlerThread, and each frame reaches
 * FrameStats.add. Readers call lines or drawPhase from elsewhere, so every method that touches the
 * shared lists is synchronized. reset clears all lists and restarts the clock that lines uses for
 * the elapsed window.
 */
package com.example.aiapp

import android.os.Build
import android.view.FrameMetrics
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.HandlerThread
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
/**
 * Frame-time samples, in nanoseconds, for every recorded frame: the total
 * duration plus each of its phases, summarised as percentiles by [lines].
 */
object FrameStats {
    /**
     * The lists run in parallel: each accepted frame appends one sample to every list, so all but
     * gpu always have the same size as total.
     */
    private val total = ArrayList<Long>()
    private val waited = ArrayList<Long>()
    private val input = ArrayList<Long>()
    private val animation = ArrayList<Long>()
    private val layout = ArrayList<Long>()
    private val draw = ArrayList<Long>()
    private val sync = ArrayList<Long>()
    private val issue = ArrayList<Long>()
    private val swap = ArrayList<Long>()
    private val gpu = ArrayList<Long>()   // Android 12+; stays empty below

    /** Bounds the lists: once this many frames are held, further frames are
     * dropped and [lines] reports the window as capped. */
    private const val CAP = 20_000

    /**
     * Wall-clock start of the reporting window in milliseconds, set when the object is first used
     * and again by reset.
     */
    private var since = System.currentTimeMillis()

    @Synchronized
    fun add(fm: FrameMetrics) {
        // Skip a window's first-draw frame.
        if (fm.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L) return
        // Checking total alone is enough because the lists grow together; frames past the cap are
        // dropped, not rotated in, so the window keeps its oldest frames.
        if (total.size >= CAP) return
        total.add(fm.getMetric(FrameMetrics.TOTAL_DURATION))
        waited.add(fm.getMetric(FrameMetrics.UNKNOWN_DELAY_DURATION))
        input.add(fm.getMetric(FrameMetrics.INPUT_HANDLING_DURATION))
        animation.add(fm.getMetric(FrameMetrics.ANIMATION_DURATION))
        layout.add(fm.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION))
        draw.add(fm.getMetric(FrameMetrics.DRAW_DURATION))
        sync.add(fm.getMetric(FrameMetrics.SYNC_DURATION))
        issue.add(fm.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION))
        swap.add(fm.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            gpu.add(fm.getMetric(FrameMetrics.GPU_DURATION))
        }
    }

    @Synchronized
    fun reset() {
        listOf(total, waited, input, animation, layout, draw, sync, issue, swap, gpu)
            .forEach { it.clear() }
        since = System.currentTimeMillis()
    }

    @Synchronized
    fun lines(refreshHz: Float): List<String> {
        if (total.isEmpty()) return listOf("  no frames recorded -- scroll first, then press this")
        // Elapsed wall time since reset, including idle periods with no frames, not the sum of
        // frame durations.
        val windowS = (System.currentTimeMillis() - since) / 1000.0
        // The budget is one vsync period at the given refresh rate; 16.7ms
        // when the rate is unknown.
        val budgetMs = if (refreshHz > 0f) 1000.0 / refreshHz else 16.7
        // Frames whose total duration exceeded the budget.
        val overBudget = total.count { it / 1e6 > budgetMs }
        return buildList {
            add("  ${total.size} frames over ${"%.1f".format(windowS)}s at ${"%.0f".format(refreshHz)}Hz (${"%.1f".format(budgetMs)}ms budget)")
            add("  late: $overBudget (${percent(overBudget, total.size)})${if (total.size >= CAP) "  [capped]" else ""}")
            add(phase("total ", total))
            add(phase("waited", waited))
            add(phase("input ", input))
            add(phase("anim  ", animation))
            add(phase("layout", layout))
            add(phase("draw  ", draw))
            add(phase("sync  ", sync))
            add(phase("issue ", issue))
            add(phase("swap  ", swap))
            if (gpu.isNotEmpty()) add(phase("gpu   ", gpu))
        }
    }

    /** Sum and count of the draw-phase samples, in nanoseconds. */
    @Synchronized
    fun drawPhase(): Pair<Long, Int> = draw.sum() to draw.size

    private fun phase(name: String, samples: List<Long>): String {
        val sorted = samples.sorted()
        return "  $name p50 ${at(sorted, 50)}  p90 ${at(sorted, 90)}  p99 ${at(sorted, 99)}"
    }

    /**
     * Picks the element at index (size - 1) * percentile / 100, truncated: with 10 samples, p90 is
     * index 9 * 90 / 100 = 8 and p50 is index 4.
     */
    private fun at(sorted: List<Long>, percentile: Int): String = if (sorted.isEmpty()) "-"
        else "%.1fms".format(sorted[(sorted.size - 1) * percentile / 100] / 1e6)

    /**
     * whole cannot be zero here, because lines returns early when total is empty.
     */
    private fun percent(part: Int, whole: Int) = "%.1f%%".format(part * 100.0 / whole)
}

@Composable
fun RecordFrames() {
    val window = LocalContext.current.activity()?.window
    DisposableEffect(window) {
        if (window == null) return@DisposableEffect onDispose {}
        // Callbacks arrive on this thread rather than the main thread; onDispose removes the
        // listener before quitting the thread.
        val thread = HandlerThread("frame-stats").apply { start() }
        val listener = Window.OnFrameMetricsAvailableListener { _, metrics, _ -> FrameStats.add(metrics) }
        window.addOnFrameMetricsAvailableListener(listener, Handler(thread.looper))
        onDispose {
            window.removeOnFrameMetricsAvailableListener(listener)
            thread.quitSafely()
        }
    }
}

fun Context.activity(): Activity? {
    var ctx = this
    // Follows baseContext through wrappers until it reaches an Activity, and returns null once the
    // chain ends at a context that is not a wrapper.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Uses the deprecated defaultDisplay, hence the suppression, and falls back to 60Hz when no
 * activity is found.
 */
@Suppress("DEPRECATION")
fun Context.refreshHz(): Float =
    activity()?.windowManager?.defaultDisplay?.refreshRate ?: 60f
