package com.example.aiapp

import com.example.wgapplink.PinnedTls
import java.net.HttpURLConnection

// The pinning plumbing lives in the shared wg-app-link module; this file just
// feeds it the pinned CA.
private val pinned = PinnedTls(PINNED_CA_PEM)

// Applies the pinned CA to this connection.
internal fun HttpURLConnection.applyPinnedTls() = pinned.applyTo(this)
