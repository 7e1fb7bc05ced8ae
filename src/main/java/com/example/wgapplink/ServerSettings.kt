package com.example.wgapplink

/** Server address and access token. */
data class ServerSettings(val host: String, val port: Int, val token: String) {
    val baseUrl: String get() = "https://$host:$port"
}
