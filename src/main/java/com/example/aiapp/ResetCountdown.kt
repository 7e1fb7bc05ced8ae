package com.example.aiapp

import java.time.Duration
import java.time.OffsetDateTime

/**
 * Formats a remaining time as a human countdown.
 * Rounds up to the next whole minute and gives the two largest units:
 * `2h 14m`, `8m`, `3d 4h`.
 */
internal fun formatSpan(until: Duration): String {
    var remaining = until
    // Any part of a minute rounds up: 89 seconds shows as 2m, while 120 seconds stays 2m.
    if (remaining.seconds % 60 != 0L || remaining.nano != 0) {
        remaining = remaining.plusMinutes(1)
    }
    return when {
        // From a full day up, minutes are dropped. For example, 26h 5m shows as 1d 3h once
        // rounded.
        remaining.toHours() >= 24 -> "${remaining.toDays()}d ${remaining.toHours() % 24}h"
        remaining.toHours() > 0 -> "${remaining.toHours()}h ${remaining.toMinutes() % 60}m"
        else -> "${remaining.toMinutes()}m"
    }
}

/**
 * Where a window stands at [now], given the timestamp it ends at, if any.
 * The span is not clamped, so it is negative once the end has passed.
 */
internal fun windowEnd(endsAt: String?, now: OffsetDateTime): WindowEnd =
    if (endsAt == null) {
        WindowEnd.NotRunning
    } else {
        try {
            WindowEnd.Ends(Duration.between(now, OffsetDateTime.parse(endsAt)))
        } catch (error: Exception) {
            // A timestamp that does not parse is reported rather than thrown.
            WindowEnd.Unreadable
        }
    }
