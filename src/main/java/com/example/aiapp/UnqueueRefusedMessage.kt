/*
 * Passes only summary.id to unqueueMessage; the rest of the summary is unused.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun unqueueRefusedMessage(settings: ServerSettings, summary: SessionSummary, messageId: String) {
    unqueueMessage(settings, summary.id, messageId)
}
