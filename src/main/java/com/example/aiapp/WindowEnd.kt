package com.example.aiapp

import java.time.Duration

// When a setup's provider window ends, if that is known.
sealed class WindowEnd {
    /**
     * Ends carries the time left as a Duration.
     */
    data class Ends(val until: Duration) : WindowEnd()
    /**
     * Unreadable and NotRunning carry no data; each is a single instance.
     */
    data object Unreadable : WindowEnd()
    data object NotRunning : WindowEnd()
}
