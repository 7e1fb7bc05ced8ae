package com.example.aiapp

/**
 * Live usage for every session, behind one place that says whether anything is
 * worth drawing.
 */
class UsageFeed(
    val snapshots: LoadState<List<UsageSnapshot>>,
    val refreshing: Boolean,
    val refresh: () -> Unit,
) {
    /**
     * What to draw for one setup. Loading is reported as waiting, not as
     * unavailable, since nothing has been checked yet.
     */
    fun forSetup(setup: String): SessionUsage = when (val s = snapshots) {
        is LoadState.Loading -> SessionUsage.Waiting
        is LoadState.Error -> SessionUsage.Unavailable(s.message)
        is LoadState.Loaded -> usageFor(s.value, setup)
    }
}
