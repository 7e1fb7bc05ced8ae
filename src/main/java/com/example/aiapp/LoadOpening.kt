/*
 * Suspends while the source fetches its opening events, then returns that list unchanged.
 */
package com.example.aiapp

suspend fun loadOpening(source: TranscriptSource): List<SeqEvent> =
    source.fetchOpening()
