package com.example.aiapp

// One message staged locally until it is sent. [refusal] is set when the
// service turned it away.
data class QueuedMessage(
    val id: String,
    val text: String,
    val attachments: List<String>,
    val refusal: String? = null,
)
