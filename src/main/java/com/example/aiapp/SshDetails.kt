package com.example.aiapp

/** Connection details needed to reach an SSH endpoint. */
data class SshDetails(
    val address: String,
    val port: Int? = null,
    val identityFile: String? = null,
    val attachmentsDir: String? = null,
)
