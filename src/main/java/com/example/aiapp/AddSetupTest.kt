/*
 * Runs a connection test through the supplied callback and turns its result or failure into a
 * single status message for the form.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

/** Tries the entered connection details and reports what was found, or why it failed. */
internal suspend fun addSetupTest(
    onTest: suspend (SshDetails) -> List<Provider>,
    address: MutableState<String>,
    identity: MutableState<String>,
    attachmentsDir: MutableState<String>,
    tested: MutableState<String?>,
    testing: MutableState<Boolean>,
) {
    val result = runCatching { onTest(addSetupDetails(address, identity, attachmentsDir)) }
    // On success, an empty list gets its own message. Otherwise the provider names are
    // comma-joined, so providers A and B give "Found A, B".
    val message = result.exceptionOrNull().let { error ->
        if (error == null) {
            val providers = result.getOrThrow()
            if (providers.isEmpty()) "Reached it, but found nothing it can run."
            else "Found " + providers.joinToString(", ") { it.name }
        } else {
            // Used when the thrown error carries no message of its own.
            error.message ?: "Couldn't reach it"
        }
    }
    tested.value = message
    // Cleared after the message is stored, whether the test succeeded or failed.
    testing.value = false
}
