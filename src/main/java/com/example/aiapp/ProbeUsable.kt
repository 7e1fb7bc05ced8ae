/*
 * Does the same delegation as isUsable: the result is whatever the source's suspending probe
 * returns.
 */
package com.example.aiapp

suspend fun probeUsable(source: TranscriptSource): Boolean = source.probe()
