/*
 * Returns the source's cached opening events without suspending, passing a null result straight
 * through.
 */
package com.example.aiapp

fun loadCachedOpening(source: TranscriptSource): List<SeqEvent>? =
    source.cachedOpening()
