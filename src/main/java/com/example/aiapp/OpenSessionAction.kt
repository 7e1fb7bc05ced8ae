/*
 * Click handler that passes its bound session to the open callback.
 */
package com.example.aiapp

internal class OpenSessionAction(
    private val onOpen: (SessionSummary) -> Unit,
    private val session: SessionSummary
) : () -> Unit {
    override fun invoke() {
        onOpen(session)
    }
}
