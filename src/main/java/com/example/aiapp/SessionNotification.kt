/*
 * Immutable data class pairing a session id with a title, kind and Double at value.
 */
package com.example.aiapp

data class SessionNotification(
    val sessionId: String,
    val title: String,
    val kind: String,
    val at: Double,
)
