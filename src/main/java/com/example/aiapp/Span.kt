package com.example.aiapp

/** A styled run: the half-open character range [start, end) plus its [Kind]. */
data class Span(
    val start: Int,
    val end: Int,
    val kind: Kind,
)
