/*
 * Function object mapping a session summary to its id.
 */
package com.example.aiapp

internal class SessionIdSelector : (SessionSummary) -> String {
    override operator fun invoke(it: SessionSummary): String = it.id
}
