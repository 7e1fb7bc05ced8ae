/*
 * Holds one download's progress; total and error are nullable, so either may be absent.
 */
package com.example.aiapp

data class Download(
    val key: String,
    val run: Long,
    val repo: String,
    val file: String,
    val state: String,
    val done: Long,
    val total: Long?,
    val error: String?,
)
