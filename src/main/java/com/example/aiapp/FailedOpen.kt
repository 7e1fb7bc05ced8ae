package com.example.aiapp

/** A session-open request that failed, with its error message. */
data class FailedOpen(val request: SessionOpenRequest, val message: String)
