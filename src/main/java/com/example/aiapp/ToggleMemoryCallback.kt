/*
 * Packages toggleMemory as a (String) -> Unit value, fixing the open-memory state, selecting flag
 * and selection so callers pass only the text.
 */
package com.example.aiapp

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableState

class ToggleMemoryCallback(private val openMemories: MutableState<Set<String>>, private val selecting: Boolean, private val selection: SelectionState) : (String) -> Unit { override fun invoke(text: String) = toggleMemory(openMemories, selecting, selection, text) }
