package com.example.aiapp

// Fetch the opening transcript events.
suspend fun fetchOpeningEvents(source: TranscriptSource): List<SeqEvent> = source.fetchOpening()
