package com.example.aiapp

/**
 * File content described by its path, size and modification time.
 * Only text files carry their content.
 */
sealed class FileContent {
    /**
     * Every variant reports path, size and modification time, so listings need not match on the
     * kind; only Text adds a hash and content.
     */
    abstract val path: String
    abstract val size: Long
    abstract val modified: Long

    /** A file that is not treated as text. */
    data class Binary(override val path: String, override val size: Long, override val modified: Long) : FileContent()

    /** A file too large to carry its content. */
    data class TooBig(override val path: String, override val size: Long, override val modified: Long) : FileContent()

    /** A text file with its SHA-256 and its text. */
    data class Text(override val path: String, override val size: Long, override val modified: Long, val sha256: String, val content: String) : FileContent()
}
