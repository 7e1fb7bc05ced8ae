package com.example.aiapp

/**
 * Only a null argument leaves typed() as the bare name.
 */
data class SessionCommand(
    val name: String,
    val summary: String,
    val argument: String?,
) {
    // Commands that take an argument are typed with a trailing space.
    fun typed(): String = if (argument == null) name else "$name "
}
