/*
 * Turns deleting one local model into a no-argument callback. Each call launches
 * deleteModelAndReload in the given scope, which reports errors into actionError and refreshes the
 * model list held in state.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteModelAction(
    private val scope: CoroutineScope,
    private val settings: ServerSettings,
    private val model: LocalModel,
    private val actionError: MutableState<String?>,
    private val state: MutableState<LoadState<Models>>
) : () -> Unit {
    override fun invoke() {
        scope.launch { deleteModelAndReload(settings, model, actionError, state) }
    }
}
