package com.example.aiapp

import androidx.compose.runtime.MutableState

/**
 * Only records which setup to rename; nothing changes on the server here.
 */
private class RenameSetupAction(
    private val setup: Setup,
    private val renaming: MutableState<Setup?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = setup
    }
}
