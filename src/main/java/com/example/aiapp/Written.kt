package com.example.aiapp

/**
 * Size, modification time and SHA-256 of a written file.
 */
data class Written(val size: Long, val modified: Long, val sha256: String)
