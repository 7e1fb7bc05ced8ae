package com.example.aiapp

// One change announced on the importable events stream for one session.
data class ImportableChange(
    val session: String,
    val state: String,
    val operation: String?,
    val message: String?,
)
