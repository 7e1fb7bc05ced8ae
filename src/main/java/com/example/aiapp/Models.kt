package com.example.aiapp

/** The models on the device and the downloads in progress. */
data class Models(
    val local: List<LocalModel>,
    val downloads: List<Download>,
)
