package com.example.aiapp

// Size of the transcript cache in bytes.
suspend fun measureCacheBytes(source: TranscriptSource): Long = source.cache.bytes()
