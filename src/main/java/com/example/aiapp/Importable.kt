/*
 * Holds one row of the importable sessions that the server lists for a setup.
 */
package com.example.aiapp

data class Importable(
    val id: String,
    val cwd: String,
    val title: String,
    val modified: Double,
    val lines: Int,
    val bytes: Long,
    val contextTokens: Long?,
    val named: Boolean,
    val inUse: String,
    val pending: String?,
    val error: String?,
)
