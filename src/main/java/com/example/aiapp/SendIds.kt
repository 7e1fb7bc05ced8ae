package com.example.aiapp

/** Hand a batch of session ids to the given sender. */
suspend fun sendIds(send: suspend (List<String>) -> Unit, ids: List<String>) = send(ids)
