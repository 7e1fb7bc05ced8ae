/*
 * Fetches the server's model listing and returns only its local entries.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

suspend fun fetchLocalModels(settings: ServerSettings): List<LocalModel> =
    fetchModels(settings).local
