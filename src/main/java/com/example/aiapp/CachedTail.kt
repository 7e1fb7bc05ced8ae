package com.example.aiapp

/** A line's text together with its sequence number. */
data class CachedTail(val seq: Long, val line: String)
