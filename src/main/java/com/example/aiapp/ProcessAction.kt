package com.example.aiapp

// Actions offered for a process, each with its icon glyph and label.
enum class ProcessAction(val glyph: String, val label: String) {
    /**
     * Declaration order fixes ordinal and values() order: Pause, Stop, Start.
     */
    Pause(PAUSE_GLYPH, "Pause"),
    Stop(STOP_GLYPH, "Stop"),
    Start(PLAY_GLYPH, "Start"),
}
