package com.example.aiapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * One row of the directory screen's list.
 */
@Composable
fun LazyItemScope.DirectoryItem(
    index: Int,
    items: List<DirEntry>,
    listing: Listing,
    onOpen: (Spot) -> Unit,
) {
    // Index must lie within items, or this throws.
    val entry = items[index]
    // The child path joins the listing's path with the entry's name.
    val childPath = join(listing.path, entry.name)
    EntryRow(
        icon = if (entry.isDirectory) FOLDER_GLYPH else FILE_GLYPH,
        name = entry.name,
        trailing = entry.trailingOf(),
        onClick = {
            // Folders open as a directory, files as a document.
            onOpen(if (entry.isDirectory) Spot.Dir(childPath) else Spot.Doc(childPath))
        },
    )
}
