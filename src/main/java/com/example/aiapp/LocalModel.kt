package com.example.aiapp

/**
 * A local model: its key, the repository and file it comes from, and its size in bytes.
 */
data class LocalModel(val key: String, val repo: String, val file: String, val bytes: Long)
