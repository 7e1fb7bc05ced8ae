package com.example.aiapp

import android.content.Context
import android.os.Process
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object BenchRun {
    private const val CYCLES = 6
    private const val SWIPE_PX = 900f
    private const val SWIPE_MS = 200
    private const val SWIPE_PAUSE_MS = 500L
    private const val STREAM_SECONDS = 20
    private const val STREAM_EVENTS_PER_SEC = 20

    // Scrolls the list down and back up for a fixed number of cycles, then streams
    // fixture events, and returns plain-text report lines.
    suspend fun run(context: Context, scope: CoroutineScope, listState: LazyListState): List<String> {
        // Clear the counters first so the report covers only this run.
        FrameStats.reset()
        DebugStats.reset()
        val cpuStart = Process.getElapsedCpuTime()
        val battery = BatterySampler(context)
        // Samples the battery about once per second until it is cancelled after streaming.
        val samplerJob = scope.launch {
            while (isActive) {
                battery.sample()
                delay(1000L)
            }
        }

        val target = STREAM_SECONDS * STREAM_EVENTS_PER_SEC
        var streamed = 0
        // The sampler is cancelled however the run ends, so an interrupted scroll or a failure
        // leaves nothing sampling.
        try {
            // Each cycle is two swipes down, then two up, so 6 cycles give the 24 swipes reported.
            repeat(CYCLES) {
                repeat(2) {
                    listState.animateScrollBy(SWIPE_PX, tween(durationMillis = SWIPE_MS))
                    delay(SWIPE_PAUSE_MS)
                }
                repeat(2) {
                    listState.animateScrollBy(-SWIPE_PX, tween(durationMillis = SWIPE_MS))
                    delay(SWIPE_PAUSE_MS)
                }
            }
            // Scrolling stops at the list ends, so the down and up swipes need not cancel out; jump
            // back to the top before streaming.
            listState.scrollToItem(0)

            // The target is 20 × 20 = 400 events, one per 50 ms. This stops early if the fixture runs
            // out, so streamed can be below target.
            while (streamed < target && BenchFixture.remainingStreamEvents() > 0) {
                BenchFixture.pushNextLiveEvent()
                streamed++
                delay(1000L / STREAM_EVENTS_PER_SEC)
            }
            // Let the last streamed event settle before stopping the sampler.
            delay(300L)
        } finally {
            samplerJob.cancel()
        }
        val cpuMs = Process.getElapsedCpuTime() - cpuStart
        return listOf(
            "  scroll: $CYCLES cycles (${CYCLES * 4} swipes), streamed $streamed/$target fixture events",
            "  process CPU time over this run: ${cpuMs}ms",
            peakRssLine(),
            battery.finish(),
        )
    }

    // Peak resident set size, read from the VmHWM line of /proc/self/status.
    private fun peakRssLine(): String {
        val kb = try {
            File("/proc/self/status").readLines()
                .firstOrNull { it.startsWith("VmHWM:") }
                ?.trim()
                ?.removePrefix("VmHWM:")
                ?.trim()
                ?.removeSuffix("kB")
                ?.trim()
                ?.toLongOrNull()
        } catch (e: Exception) {
            // Any read or parse failure gives null, which is reported as unavailable.
            null
        }
        return "  peak RSS: " + (kb?.let { "${it}kB" } ?: "unavailable (/proc/self/status unreadable)")
    }
}
