/*
 * Renders one row of a lazy list of local models. invoke takes the model at the given index and
 * shows it in a card whose delete callback is a DeleteModelAction built from this instance's
 * scope, settings, error and models states.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

internal class LocalModelItemContent(
  private val items: List<LocalModel>,
  private val coroutineScope: CoroutineScope,
  private val settings: ServerSettings,
  private val actionError: MutableState<String?>,
  private val modelsState: MutableState<LoadState<Models>>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index must lie within items, or the list lookup throws.
    val model = items[index]
    // remember keeps one action per coroutineScope, settings and model. actionError and
    // modelsState are not keys because they are fixed fields of this instance.
    LocalModelCard(model = model, onDelete = remember(coroutineScope, settings, model) {
      DeleteModelAction(coroutineScope, settings, model, actionError, modelsState)
    })
  }
}
