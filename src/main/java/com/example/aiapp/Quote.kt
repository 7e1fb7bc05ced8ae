/*
 * Describes a quote by its opening and closing strings and an escapes flag.
 */
package com.example.aiapp

data class Quote(val open: String, val close: String, val escapes: Boolean)
