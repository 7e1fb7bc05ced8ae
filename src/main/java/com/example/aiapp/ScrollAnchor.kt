package com.example.aiapp

/**
 * Persisted scroll position within a session: the `seq` of the anchored transcript item, the
 * `offset` into that item, and `unit`, the viewport's position counted in units from the newest one.
 * Stored per session in its own prefs file.
 */
data class ScrollAnchor(val seq: Long, val offset: Int, val unit: Int = 0)
