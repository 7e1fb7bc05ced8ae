package com.example.aiapp

/** A session notification together with its arrival index. */
data class SessionAlert(val notification: SessionNotification, val arrival: Int)
