/*
 * Reports a source as usable exactly when its suspending probe returns true.
 */
package com.example.aiapp

suspend fun isUsable(source: TranscriptSource): Boolean = source.probe()
