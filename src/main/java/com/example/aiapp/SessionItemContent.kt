/*
 * Renders one row of the lazy session list. It looks up the session by index, derives its error
 * text and busy flag from shared state, and shows a card followed by fixed 12dp spacing. The click
 * handlers are remembered per session, so recomposition reuses them.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SessionItemContent(
    private val items: List<SessionSummary>,
    private val onOpen: (SessionSummary) -> Unit,
    private val deleteErrors: MutableState<Map<String, String>>,
    private val deleting: MutableState<Set<String>>,
    private val confirmingDelete: MutableState<SessionSummary?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this throws.
        val session = items[index]
        val err = deleteErrors.value[session.id]
        val busy = session.id in deleting.value
        // Keyed on both the callback and the session, so a new onOpen also produces a new handler.
        val openSession = remember(onOpen, session) {
            OpenSessionAction(onOpen, session)
        }
        val confirmDelete = remember(session) {
            ConfirmDeleteAction(session, confirmingDelete)
        }
        SessionCard(session, err, busy, openSession, confirmDelete)
        Spacer(Modifier.height(12.dp))
    }
}
