/*
 * Click handler that stores its session in shared state, marking it as the session awaiting delete
 * confirmation.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteAction(
    private val session: SessionSummary,
    private val confirmingDelete: MutableState<SessionSummary?>
) : () -> Unit {
    override fun invoke() {
        confirmingDelete.value = session
    }
}
