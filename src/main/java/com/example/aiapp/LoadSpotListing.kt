package com.example.aiapp

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.wgapplink.ServerSettings

/**
 * Load [spot]'s listing into the [listings] cache without opening it.
 */
suspend fun loadSpotListing(
    spot: Spot,
    listings: SnapshotStateMap<String, LoadState<Listing>>,
    settings: ServerSettings,
    target: FilesTarget,
) = FilesScreen.load(listings, settings, target, spot.path, background = true)
