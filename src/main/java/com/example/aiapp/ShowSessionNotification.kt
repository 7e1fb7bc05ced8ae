package com.example.aiapp

import android.content.Context
import kotlinx.coroutines.awaitCancellation

/**
 * Shows the notification for [summary] for as long as the caller stays
 * suspended, and removes it once the caller's scope is cancelled.
 */
suspend fun showSessionNotification(context: Context, summary: SessionSummary) {
    NotificationService.showing(context, summary.id)
    try {
        // Suspends until the caller's scope is cancelled, so the notification lasts that long.
        awaitCancellation()
    } finally {
        // Runs on cancellation, so the notification never outlives the caller.
        NotificationService.stoppedShowing(summary.id)
    }
}
