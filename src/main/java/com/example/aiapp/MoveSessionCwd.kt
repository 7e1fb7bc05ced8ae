/*
 * Passes the chosen value straight to setSessionCwd for this session, with no checks.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun moveSessionCwd(settings: ServerSettings, sessionId: String, chosen: String) {
    setSessionCwd(settings, sessionId, chosen)
}
