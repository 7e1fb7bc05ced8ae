package com.example.aiapp

import com.example.wgapplink.ServerSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Live Server-Sent-Events stream over the pinned TLS client, cancellable via
 * [close]. [run] blocks until the stream ends or the caller closes it; each
 * dispatched message goes to `onFrame(event-or-null, data)`.
 */
class Sse(private val settings: ServerSettings) {
    /**
     * Set before disconnecting so the resulting IOException in run ends quietly.
     */
    @Volatile private var closed = false
    /**
     * Published so close() from another thread can abort a blocked connect or read.
     */
    @Volatile private var connection: HttpURLConnection? = null

    fun close() {
        closed = true
        connection?.disconnect()
    }

    fun run(
        path: String,
        onOpen: () -> Unit,
        onFrame: (event: String?, data: String) -> Unit,
    ) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(settings.baseUrl + path).openConnection() as HttpURLConnection)
            // Stored before connecting so close() can interrupt this connection at any stage.
            connection = conn
            conn.applyPinnedTls()
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            // Zero disables the read timeout, so an idle stream waits indefinitely.
            conn.readTimeout = 0
            conn.setRequestProperty("Authorization", "Bearer ${settings.token}")
            conn.setRequestProperty("Accept", "text/event-stream")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                val body = conn.errorStream?.bufferedReader()?.readText()?.trim()
                throw ApiException(body ?: "HTTP ${conn.responseCode} for the event stream")
            }
            onOpen()

            val reader = conn.inputStream.bufferedReader()
            var event: String? = null
            val data = StringBuilder()
            while (true) {
                val raw = reader.readLine() ?: break // EOF ends the stream
                when {
                    // Blank line ends a message; dispatch it (comment-only blocks
                    // leave data empty and are ignored).
                    raw.isEmpty() -> {
                        if (event != null || data.isNotEmpty()) {
                            onFrame(event, data.toString())
                        }
                        event = null
                        data.setLength(0)
                    }
                    // Multiple data lines are joined with no separator, so "a" and "b" become
                    // "ab".
                    raw.startsWith("data:") -> data.append(raw.removePrefix("data:").trim())
                    raw.startsWith("event:") -> event = raw.removePrefix("event:").trim()
                    // ':' is an SSE keepalive comment; other fields are ignored.
                }
            }
        } catch (e: ApiException) {
            // Rethrown unchanged so it is not rewrapped as a connection failure.
            throw e
        } catch (e: IOException) {
            // A failure after close() is expected and ends the run quietly.
            if (!closed) {
                throw ApiException(
                    "Can't reach the server -- retrying. (${e.message ?: e::class.simpleName})",
                    cause = e,
                )
            }
        } finally {
            conn?.disconnect()
            // Cleared so a later close() has no finished connection to disconnect.
            connection = null
        }
    }
}
