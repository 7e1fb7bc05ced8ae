package com.example.aiapp

/**
 * Remaining plan usage for a session: either the known usage windows,
 * or the reason there are none.
 */
sealed class SessionUsage {
    /**
     * The windows list may be empty, which is distinct from NotMetered, Waiting and Unavailable.
     */
    data class Known(val windows: List<UsageWindow>) : SessionUsage()
    /** This session is not metered at all. */
    data object NotMetered : SessionUsage()
    /** Usage has not been reported yet. */
    data object Waiting : SessionUsage()
    /** Usage could not be obtained; [why] holds the reason. */
    data class Unavailable(val why: String) : SessionUsage()
}
