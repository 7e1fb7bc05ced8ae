/*
 * Collects session notifications while the hosting lifecycle is resumed and shows each as a
 * stacked banner that removes itself after a timed countdown or a swipe. SessionAlerts owns the
 * queue, and each AlertBanner reports back through onGone or onOpen, both of which remove its
 * alert. Each alert carries an arrival number that keys its banner. When the screen stops being
 * resumed, the queue is emptied.
 */
package com.example.aiapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * Length of each banner's countdown in milliseconds; when it finishes, the banner removes its own
 * alert.
 */
private const val ALERT_LIFE_MS = 6000

/**
 * Shows the alerts from [NotificationService.forTheScreen] as a column of
 * swipeable banners while the screen is resumed.
 */
@Composable
fun SessionAlerts(
    onOpen: (SessionOpenRequest) -> Unit,
    modifier: Modifier = Modifier,
) {
    val queue = remember { mutableStateListOf<SessionAlert>() }
    // Only ever incremented, so arrival numbers stay unique for as long as this composable keeps
    // its state. For example, three notifications get 1, 2 and 3, and a fourth for the second
    // one's session replaces it with arrival 4.
    var arrivals by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so collection restarts against a new lifecycle owner.
    LaunchedEffect(owner) {
        // The block is cancelled when the lifecycle drops below RESUMED and launched again on
        // return; that cancellation is what runs the finally clause.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                NotificationService.forTheScreen.collect { notification ->
                    arrivals += 1
                    val alert = SessionAlert(notification, arrivals)
                    // A newer alert for the same session replaces the waiting one in place.
                    val duplicate = queue.indexOfFirst { it.notification.sessionId == notification.sessionId }
                    // Replacing at the same index keeps the banner's position in the column.
                    if (duplicate >= 0) queue[duplicate] = alert else queue.add(alert)
                }
            } finally {
                // Alerts are dropped whenever the screen leaves the resumed state.
                queue.clear()
            }
        }
    }
    Column(modifier = modifier.fillMaxWidth().padding(8.dp)) {
        for (alert in queue) {
            // Because a replacement gets a new arrival number, its banner is a fresh instance, and
            // the timer and swipe state start over.
            key(alert.arrival) {
                // Opening removes the alert before forwarding its session id and arrival number to
                // the caller.
                AlertBanner(
                    alert = alert,
                    onOpen = {
                        queue.remove(alert)
                        onOpen(SessionOpenRequest(alert.notification.sessionId, alert.arrival))
                    },
                    onGone = { queue.remove(alert) },
                )
            }
        }
    }
}

@Composable
private fun AlertBanner(
    alert: SessionAlert,
    onOpen: () -> Unit,
    onGone: () -> Unit,
) {
    val swipe = rememberSwipeToDismissBoxState()
    val life = remember { Animatable(1f) }
    // Runs once per banner instance, counting linearly from 1 to 0, so progress is 0.5 after 3000
    // ms. If the banner leaves composition first, the animation is cancelled and onGone is never
    // reached.
    LaunchedEffect(Unit) {
        life.animateTo(0f, tween(ALERT_LIFE_MS, easing = LinearEasing))
        onGone()
    }
    // Restarts whenever the swipe state changes. The initial Settled value is ignored, and a swipe
    // in either direction dismisses the alert.
    LaunchedEffect(swipe.currentValue) {
        if (swipe.currentValue != SwipeToDismissBoxValue.Settled) {
            onGone()
        }
    }
    SwipeToDismissBox(
        state = swipe,
        backgroundContent = {},
        modifier = Modifier.padding(bottom = 8.dp),
    ) {
        Card(
            onClick = onOpen,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
            ) {
                Text(
                    alert.notification.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the kind "awaitingInput" gets the highlight color.
                Text(
                    attentionLine(alert.notification.kind),
                    color = if (alert.notification.kind == "awaitingInput") {
                        awaitingColor
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Reads life.value on each frame, so the bar shrinks to empty as the countdown ends.
            LinearProgressIndicator(
                progress = { life.value },
                modifier = Modifier.fillMaxWidth(),
                color = progressColor,
                trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                gapSize = 0.dp,
                drawStopIndicator = {},
            )
        }
    }
}
