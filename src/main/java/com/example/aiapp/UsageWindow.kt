package com.example.aiapp

// One quota window; resetsAt may be null.
data class UsageWindow(
    val kind: String,
    val label: String,
    val percent: Double,
    val resetsAt: String?,
    val active: Boolean,
)
