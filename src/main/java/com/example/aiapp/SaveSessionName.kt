/*
 * Forwards the chosen name to renameSession for the given session, unchanged.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun saveSessionName(settings: ServerSettings, sessionId: String, chosen: String) {
    renameSession(settings, sessionId, chosen)
}
