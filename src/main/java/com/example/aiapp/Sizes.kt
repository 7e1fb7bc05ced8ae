package com.example.aiapp

/** A short human file size (`1234567` → `"1 MB"`), or null for 0 / unknown. */
fun humanSize(bytes: Long): String? = when {
    bytes <= 0 -> null
    // Decimal units, truncated: 1999 gives "1 kB".
    bytes >= 1_000_000 -> "${bytes / 1_000_000} MB"
    bytes >= 1_000 -> "${bytes / 1_000} kB"
    else -> "$bytes B"
}
