package com.example.aiapp

import androidx.compose.runtime.MutableState

private class DeleteSetupAction(
    private val setup: Setup,
    private val confirmingDelete: MutableState<Setup?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the setup awaiting delete confirmation; nothing is deleted here.
        confirmingDelete.value = setup
    }
}
