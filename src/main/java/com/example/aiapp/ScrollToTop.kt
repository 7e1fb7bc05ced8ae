/*
 * Jumps the list to its first item without animation and suspends until the jump is done.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) { listState.scrollToItem(0) }
