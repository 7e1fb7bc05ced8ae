/*
 * Immutable value record describing one session: the setup and provider it belongs to, its title,
 * model, flags, working directory, token count, status and last activity.
 */
package com.example.aiapp

data class SessionSummary(
    val id: String,
    val setup: String,
    val setupName: String,
    val provider: String,
    val title: String,
    val model: String?,
    val keepsOwnTranscript: Boolean,
    val permissionMode: String?,
    val imported: Boolean,
    val notify: Boolean,
    val cwd: String?,
    val contextTokens: Long?,
    /** Per-session longest image edge; null when not set. */
    val maxImageEdge: Int?,
    val status: String,
    val lastActivity: Double,
)
