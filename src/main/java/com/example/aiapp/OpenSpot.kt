package com.example.aiapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.wgapplink.ServerSettings

/**
 * Open [dir]: load its listing into the [listings] cache, then, when [path]
 * is not a directory, push it as a document and switch to edit mode.
 */
suspend fun openSpot(
    dir: Spot.Dir,
    isDirectory: Boolean,
    path: String,
    listings: SnapshotStateMap<String, LoadState<Listing>>,
    settings: ServerSettings,
    target: FilesTarget,
    editing: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    stack: MutableState<List<Spot>>,
) {
    // This suspends until the listing load finishes, so the document below is pushed only after
    // that. The final true is passed in the same position as loadSpotListing's background flag.
    FilesScreen.load(listings, settings, target, dir.path, true)
    if (!isDirectory) {
        FilesScreen.go(editing, dirty, stack, Spot.Doc(path))
        // Set only after go() has pushed the document, and only for non-directories.
        editing.value = true
    }
}
