/*
 * Holds one provider setup's usage state, detail and quota windows.
 */
package com.example.aiapp

data class UsageSnapshot(
    val provider: String,
    val setup: String,
    val setupName: String,
    val state: String,
    val detail: String?,
    val windows: List<UsageWindow>,
)
