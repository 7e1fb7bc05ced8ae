package com.example.aiapp

/** In-app screen: the session list (Main), settings, a session, or the new-session form (Spawn). */
sealed class Screen {
    /**
     * Stateless screens are singleton objects, so equality and `when` branches need no fields.
     */
    data object Main : Screen()
    data object Settings : Screen()
    /** One session, optionally with a file view ([files]) open. */
    data class Session(val summary: SessionSummary, val files: FilesTarget? = null) : Screen()
    /** New-session form. */
    data object Spawn : Screen()
}
