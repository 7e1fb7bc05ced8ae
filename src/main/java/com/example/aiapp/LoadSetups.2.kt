package com.example.aiapp

import com.example.wgapplink.ServerSettings

/**
 * This is a thin wrapper, so errors from fetchSetups reach the caller unchanged.
 */
suspend fun loadSetups(settings: ServerSettings): List<Setup> = fetchSetups(settings)
