package com.example.aiapp

/**
 * A piece of a message: plain prose, or text together with a list of files.
 */
sealed class MessagePart {
    /**
     * Both kinds carry text, so it can be read without matching the kind.
     */
    abstract val text: String

    data class Prose(override val text: String) : MessagePart()

    /**
     * Text along with the files that belong to it.
     */
    data class Remembered(override val text: String, val files: List<String>) : MessagePart()
}
