package com.example.aiapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/**
 * Keeps the first item carrying any given key and drops the rest.
 *
 * The lazy list throws on a repeated key; deduplicating here avoids that, and
 * the drop is counted rather than silent.
 */
fun <T> LazyListScope.uniqueItems(
    items: List<T>,
    key: (T) -> Any,
    contentType: (T) -> Any? = { null },
    itemContent: @Composable LazyItemScope.(T) -> Unit,
) {
    val seen = HashSet<Any>(items.size)
    val unique = ArrayList<T>()
    for (item in items) {
        // Set.add is false for a key already seen, so the first occurrence is kept and order is
        // preserved.
        if (seen.add(key(item))) unique += item
    }
    if (unique.size != items.size) {
        DebugStats.count("list items dropped for a repeated key")
    }
    // Every key left is distinct, so key must give the same value on both calls.
    items(unique, key = { key(it) }, contentType = contentType) {
        itemContent(it)
    }
}
