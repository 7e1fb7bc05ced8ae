package com.example.aiapp

/**
 * Where a files dialog's tree lives: the setup it belongs to and the
 * directory it starts in.
 */
data class FilesTarget(val setup: String, val setupName: String, val start: String)
