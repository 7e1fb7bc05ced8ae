/*
 * Data class pairing an open and a close string with a nests flag, compared by all three.
 */
package com.example.aiapp

data class BlockComment(val open: String, val close: String, val nests: Boolean)
