package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** Spawn a session for the picked row, carrying the row's id as the external session id. */
suspend fun spawnImportedSession(
  settings: ServerSettings,
  setup: Setup,
  useProvider: Provider,
  target: Importable,
  permissionMode: String,
): SessionSummary =
  spawnSession(
    settings,
    setup.id,
    useProvider.name,
    "",
    permissionMode = permissionMode,
    importFrom = target.id,
  )
