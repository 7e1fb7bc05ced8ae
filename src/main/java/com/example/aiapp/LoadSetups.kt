package com.example.aiapp

import com.example.wgapplink.ServerSettings

/**
 * Fetch the setups the server offers.
 * This is a thin wrapper, so errors from fetchSetups reach the caller unchanged.
 */
suspend fun loadSetups(settings: ServerSettings): List<Setup> = fetchSetups(settings)
