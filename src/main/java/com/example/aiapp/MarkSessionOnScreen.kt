package com.example.aiapp

import android.content.Context
import kotlinx.coroutines.awaitCancellation

/**
 * Marks [summary]'s screen as the one in front for as long as the caller stays
 * suspended, so its notifications are held back, and unmarks it once the caller's scope is cancelled.
 */
suspend fun markSessionOnScreen(context: Context, summary: SessionSummary) {
    NotificationService.showing(context, summary.id)
    try {
        // Suspends until the caller's scope is cancelled, so the mark lasts that long.
        awaitCancellation()
    } finally {
        // Runs on cancellation, so the mark never outlives the caller.
        NotificationService.stoppedShowing(summary.id)
    }
}
