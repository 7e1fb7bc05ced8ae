package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * How often the usage meter re-reads the server. The reset countdown is ticked locally at the
 * same cadence, so it needs no fetch at all.
 */
private const val REFRESH_MS = 60_000L

/** Polls the server's usage snapshots and exposes them as a [UsageFeed]. */
@Composable
fun rememberUsageFeed(settings: ServerSettings): UsageFeed {
    val snapshots = remember { mutableStateOf<LoadState<List<UsageSnapshot>>>(LoadState.Loading) }
    // Starts true because the first effect run fetches immediately.
    val refreshing = remember { mutableStateOf(true) }
    /**
     * Bumped by the feed's refresh callback to re-run the polling loop below.
     * Keyed-in so bumping it cancels the current cycle's `delay` and starts the next poll now.
     */
    val refreshTick = remember { mutableIntStateOf(0) }
    // One poll loop: fetch now, then every REFRESH_MS; a failed fetch is retried on the next cycle.
    LaunchedEffect(refreshTick.intValue) {
        while (true) {
            refreshing.value = true
            snapshots.value = try {
                // The fetch runs off the main thread. Only ApiException becomes a failed state,
                // and a failure replaces any earlier loaded snapshots rather than keeping them.
                LoadState.Loaded(withContext(Dispatchers.IO) { fetchUsage(settings) })
            } catch (e: ApiException) {
                LoadState.failed(e)
            }
            refreshing.value = false
            // Bumping refreshTick cancels the effect here and restarts the loop, so a manual
            // refresh fetches at once instead of waiting out the rest of this minute.
            delay(REFRESH_MS)
        }
    }
    // Keyed on both values so a new UsageFeed is built only when the data or the refreshing flag
    // changes. The refresh lambda reads refreshTick when it is called, so an older feed's callback
    // still bumps the live counter.
    return remember(snapshots.value, refreshing.value) {
        UsageFeed(snapshots.value, refreshing.value) { refreshTick.intValue++ }
    }
}

/**
 * The usage glyph's colour: the bar's quota colour for the highest window percentage, or the
 * theme's primary colour when there is none.
 */
@Composable
fun usageGlyphColour(usage: SessionUsage): Color =
    when (usage) {
        is SessionUsage.Known ->
            usage.windows.maxOfOrNull { it.percent }?.let { quotaColor(it) }
                ?: MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.primary
    }

/**
 * The chat's 5-hour usage row: a quota-coloured bar for the session window with its percentage
 * and time to reset, or a short note while usage is being checked or cannot be read. Draws
 * nothing for [SessionUsage.NotMetered].
 */
@Composable
fun SessionUsageBar(usage: SessionUsage, modifier: Modifier = Modifier) {
    DebugStats.count("usage bar recomposed")
    /**
     * The countdown's clock: re-read the wall time on the refresh cadence so the label ticks
     * down with no fetch.
     */
    val now = remember { mutableStateOf(OffsetDateTime.now()) }
    // Keyed on Unit, so one clock loop lives as long as the bar, whatever usage it is given. The
    // first tick comes a full REFRESH_MS after the initial read.
    LaunchedEffect(Unit) {
        while (true) {
            delay(REFRESH_MS)
            now.value = OffsetDateTime.now()
        }
    }
    // The clock and its loop sit above this return, so they stay in composition while unmetered
    // and the countdown is current if the row comes back.
    if (usage is SessionUsage.NotMetered) return // not metered: no row at all
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (usage) {
            is SessionUsage.NotMetered -> Unit // never shown (the `return` above); exhaustiveness
            is SessionUsage.Waiting -> UsageNote("5-hour usage: checking")
            is SessionUsage.Unavailable ->
                UsageNote("5-hour usage unknown -- ${usage.why}")
            is SessionUsage.Known -> {
                // Only the first "session" window drives the bar. The glyph colour instead takes
                // the highest percent across all windows.
                val session = usage.windows.firstOrNull { it.kind == "session" }
                if (session == null) {
                    UsageNote("5-hour usage unknown -- no five-hour window reported")
                } else {
                    // The server's percent is not bounded here, so it is clamped: 137 fills the
                    // bar and -5 leaves it empty.
                    LinearProgressIndicator(
                        progress = { (session.percent / 100.0).toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.weight(1f),
                        color = quotaColor(session.percent),
                    )
                    Text(
                        text = fiveHourLabel(session, now.value),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** The usage row's non-bar states: small, muted text. */
@Composable
private fun UsageNote(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The five-hour window's label: the percentage used, then the time left until the window
 * resets, measured against [now].
 */
private fun fiveHourLabel(session: UsageWindow, now: OffsetDateTime): String {
    // toInt truncates, so 99.7 is shown as "99%".
    val label = "${session.percent.toInt()}%"
    // Any time left under one minute, including a negative span, reads "refresh soon" rather than
    // a formatted duration.
    return when (val end = windowEnd(session.resetsAt, now)) {
        is WindowEnd.NotRunning -> label
        is WindowEnd.Unreadable -> "$label · reset time unreadable"
        is WindowEnd.Ends ->
            if (end.until < Duration.ofMinutes(1)) "$label · refresh soon"
            else "$label · ${formatSpan(end.until)} left"
    }
}

/**
 * The usage for [setup] from the server's snapshots: not metered when there is no snapshot for
 * it, known when its state is "ok", otherwise unavailable with the server's detail or state.
 */
fun usageFor(snapshots: List<UsageSnapshot>, setup: String): SessionUsage =
    when (val snapshot = snapshots.find { it.setup == setup }) {
        // No snapshot for this setup: not an error state, the row omits itself.
        null -> SessionUsage.NotMetered
        else -> when (snapshot.state) {
            "ok" -> SessionUsage.Known(snapshot.windows)
            else -> SessionUsage.Unavailable(snapshot.detail ?: snapshot.state)
        }
    }
