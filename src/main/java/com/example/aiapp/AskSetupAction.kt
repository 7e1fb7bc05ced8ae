/*
 * Wraps a rediscovery request for one setup as a no-argument callback. The callback launches the
 * request in the given scope, shows a busy message, records any error and then reloads the setup
 * list.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AskSetupAction(
    private val scope: CoroutineScope,
    private val setup: Setup,
    private val busy: MutableState<String?>,
    private val settings: ServerSettings,
    private val actionError: MutableState<String?>,
    private val state: MutableState<LoadState<List<Setup>>>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, because the work runs inside the scope and its lifetime follows that
        // scope.
        scope.launch {
            busy.value = "Asking ${setup.name} what it has…"
            val result = runCatching {
                // Runs on the IO dispatcher and passes rediscover = true without a new name.
                withContext(Dispatchers.IO) { updateSetup(settings, setup.id, rediscover = true) }
            }
            // A success writes null, which clears any earlier error.
            actionError.value = result.exceptionOrNull()?.message
            busy.value = null
            // The list is reloaded after the busy message is cleared, even when the update failed.
            reloadSetups(settings, state)
        }
    }
}
