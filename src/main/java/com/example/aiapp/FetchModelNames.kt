/*
 * Looks up the model names for the session's setup and provider in the setup list fetched from the
 * server.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun fetchModelNames(settings: ServerSettings, summary: SessionSummary): List<String> {
    val setup = fetchSetups(settings).firstOrNull { it.name == summary.setupName } ?: return emptyList()
    // A missing provider list or provider gives an empty list.
    return setup.providers?.firstOrNull { it.name == summary.provider }?.models ?: emptyList()
}
