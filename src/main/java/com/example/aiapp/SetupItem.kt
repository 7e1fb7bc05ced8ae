/*
 * Renders one setup row by building its rename, ask and delete handlers, keyed so they are rebuilt
 * only when their inputs change, and passing them to the card.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.wgapplink.ServerSettings

import kotlinx.coroutines.CoroutineScope

/** One setup row in the list: wires its callbacks into its [SetupCard]. */
@Composable
fun LazyItemScope.SetupItem(
    items: List<Setup>,
    index: Int,
    scope: CoroutineScope,
    settings: ServerSettings,
    renaming: MutableState<Setup?>,
    busy: MutableState<String?>,
    actionError: MutableState<String?>,
    state: MutableState<LoadState<List<Setup>>>,
    confirmingDelete: MutableState<Setup?>,
) {
    // Throws if index is outside items.
    val setup = items[index]
    val onRename = remember(setup) { RenameSetupAction(setup, renaming) }
    // Also keyed on scope and settings, so a new scope or new server settings gives a fresh
    // handler instead of the old one.
    val onClick = remember(scope, setup, settings) {
        AskSetupAction(scope, setup, busy, settings, actionError, state)
    }
    val onDelete = remember(setup) { DeleteSetupAction(setup, confirmingDelete) }
    SetupCard(setup, onRename, onClick, onDelete)
}
