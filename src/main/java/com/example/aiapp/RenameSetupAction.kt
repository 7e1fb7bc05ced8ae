/*
 * Renaming uses the same two steps. The callback only stores the setup chosen for renaming, and
 * renameSetupAndReload sends the new name, records any error and refreshes the list.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

import com.example.wgapplink.ServerSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RenameSetupAction(
    private val setup: Setup,
    private val renaming: MutableState<Setup?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = setup
    }
}

/** Renames [setup] to [name], stores any failure message in [actionError], and reloads [state]. */
suspend fun renameSetupAndReload(
    settings: ServerSettings,
    setup: Setup,
    name: String,
    actionError: MutableState<String?>,
    state: MutableState<LoadState<List<Setup>>>,
) {
    // The failure is captured as a value rather than thrown, so the list is reloaded whether or
    // not the rename worked.
    val failure = try {
        withContext(Dispatchers.IO) { updateSetup(settings, setup.id, name) }
        null
    } catch (e: Throwable) {
        e
    }
    // A successful rename writes null here and clears any earlier error message.
    actionError.value = failure?.message
    reloadSetups(settings, state)
}
