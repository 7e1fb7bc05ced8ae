package com.example.aiapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.HandlerThread
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

private const val CAP = 20_000

@Composable
fun RecordFrames() {
    val window = LocalContext.current.activity()?.window
    DisposableEffect(window) {
        if (window == null) return@DisposableEffect onDispose {}
        // Metrics arrive on this thread's looper, so FrameStats.add runs off the main thread.
        val thread = HandlerThread("frame-stats").apply { start() }
        val listener = Window.OnFrameMetricsAvailableListener { _, metrics, _ -> FrameStats.add(metrics) }
        window.addOnFrameMetricsAvailableListener(listener, Handler(thread.looper))
        onDispose {
            window.removeOnFrameMetricsAvailableListener(listener)
            // Quit only after removing the listener; quitSafely still delivers messages already
            // queued.
            thread.quitSafely()
        }
    }
}

fun Context.activity(): Activity? {
    var ctx = this
    // Walks the wrapper chain; reaching a non-wrapper base context means no activity is found.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

@Suppress("DEPRECATION")
fun Context.refreshHz(): Float =
    activity()?.windowManager?.defaultDisplay?.refreshRate ?: 60f
