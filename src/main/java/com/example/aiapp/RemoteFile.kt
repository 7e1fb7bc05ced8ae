/*
 * Pairs a path with a byte count and a have flag, compared by value.
 */
package com.example.aiapp

data class RemoteFile(val path: String, val bytes: Long, val have: Boolean)
