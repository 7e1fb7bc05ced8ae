/*
 * Immutable data class naming a session id and an Int serial; equality compares both fields.
 */
package com.example.aiapp

data class SessionOpenRequest(
    val sessionId: String,
    val serial: Int,
)
