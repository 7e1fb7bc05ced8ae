package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** Fetch the setups the server offers. */
suspend fun loadSetups(settings: ServerSettings): List<Setup> = fetchSetups(settings)
