/*
 * Deleting is done in two steps. The callback only marks a setup as awaiting confirmation, and
 * deleteSetupAndReload later does the server delete and refreshes the list.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

import com.example.wgapplink.ServerSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSetupAction(
    private val setup: Setup,
    private val confirmingDelete: MutableState<Setup?>,
) : () -> Unit {
    override fun invoke() {
        confirmingDelete.value = setup
    }
}

/** Deletes [setup], stores any failure message in [actionError], and reloads [state]. */
suspend fun deleteSetupAndReload(
    settings: ServerSettings,
    setup: Setup,
    actionError: MutableState<String?>,
    state: MutableState<LoadState<List<Setup>>>,
) {
    // Any Throwable from the delete is captured as a value, so the reload below still runs after a
    // failure.
    val failure = try {
        withContext(Dispatchers.IO) { deleteSetup(settings, setup.id) }
        null
    } catch (e: Throwable) {
        e
    }
    // Null on success, which clears an earlier error. It is also null for an exception that has no
    // message.
    actionError.value = failure?.message
    reloadSetups(settings, state)
}
