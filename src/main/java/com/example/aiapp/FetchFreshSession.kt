/*
 * Returns whatever fetchSession yields for these settings and session id, unchanged.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun fetchFreshSession(settings: ServerSettings, sessionId: String): SessionSummary =
    fetchSession(settings, sessionId)
