/*
 * Touches the source's own cache first, then has the given cache evict to its budget using this
 * summary's id.
 */
package com.example.aiapp

fun touchAndEvictCache(source: TranscriptSource, cache: TranscriptCache, summary: SessionSummary) {
    source.cache.touch()
    cache.evictToBudget(summary.id)
}
