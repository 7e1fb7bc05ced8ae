package com.example.aiapp

/** Delay between live-stream reconnect attempts. */
const val RECONNECT_DELAY_MS = 1500L
