/*
 * Lets a DisposableEffect close its TranscriptSource when the effect leaves composition or
 * restarts.
 */
package com.example.aiapp

import androidx.compose.runtime.DisposableEffectResult

class TranscriptSourceDisposable(private val source: TranscriptSource) : DisposableEffectResult {
    override fun dispose() { source.close() }
}
