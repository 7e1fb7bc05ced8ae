/*
 * Pairs a session event with its sequence number and a timestamp.
 */
package com.example.aiapp

data class SeqEvent(val seq: Long, val ts: Double, val event: SessionEvent)
