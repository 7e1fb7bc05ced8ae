package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** Delete the picked conversations of the given setup. */
internal suspend fun deleteImportables(
  settings: ServerSettings,
  setup: Setup,
  ids: List<String>,
) {
  // All picked ids go in one call, scoped to this setup's id.
  deleteImportable(settings, setup.id, ids)
}
