/*
 * Forwards the wanted flag to setSessionNotify for the given session, unchanged.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun saveSessionNotify(settings: ServerSettings, sessionId: String, wanted: Boolean) {
    setSessionNotify(settings, sessionId, wanted)
}
