package com.example.aiapp

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.Principal
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONObject

/**
 * An HttpsURLConnection that answers from BenchFixture instead of opening a
 * socket.
 *
 * Routing is by URL path:
 *   .../transcript?before=B&limit=L&after=A -> a JSON array of BenchFixture's
 *       page for those arguments (limit defaults to 80)
 *   .../events?after=N              -> a text/event-stream of the lines after
 *       seq N, followed as new ones appear
 *   .../files/<path>                -> that file's bytes
 */
class FixtureConnection(url: URL) : HttpsURLConnection(url) {
    private var input: InputStream? = null
    private var writer: Thread? = null

    override fun connect() {
        // getResponseCode() and getInputStream() both call connect(), so this guard makes route()
        // run once per connection and starts at most one events writer.
        if (input != null) return
        input = route(url.path, url.query)
    }

    override fun disconnect() {
        // Interrupting stops the events writer between polls. Closing the pipe's read end also
        // makes the writer's next write fail and end its loop.
        writer?.interrupt()
        try { input?.close() } catch (_: IOException) {}
    }

    override fun getResponseCode(): Int {
        connect()
        // Every route answers 200. A missing route or file throws IOException from connect()
        // instead, which is why getErrorStream() returns null.
        return HttpURLConnection.HTTP_OK
    }

    override fun getInputStream(): InputStream {
        connect()
        // route() either returns a stream or throws, so input is set once connect() returns.
        return input!!
    }

    override fun getErrorStream(): InputStream? = null

    override fun usingProxy(): Boolean = false
    override fun getCipherSuite(): String = "none (bench fixture, no TLS)"
    override fun getServerCertificates(): Array<Certificate> =
        throw SSLPeerUnverifiedException("bench fixture connection presents no certificate")
    override fun getPeerPrincipal(): Principal =
        throw SSLPeerUnverifiedException("bench fixture connection presents no certificate")
    override fun getLocalCertificates(): Array<Certificate>? = null
    override fun getLocalPrincipal(): Principal? = null

    private fun route(path: String, query: String?): InputStream {
        // Parts without '=' are dropped. Each part splits on its first '=' only, so "a=b=c" gives
        // a -> "b=c". Only values are decoded, and a repeated key keeps its last value.
        val params = (query ?: "").split("&").filter { it.contains('=') }
            .associate { part -> part.split("=", limit = 2).let { it[0] to URLDecoder.decode(it[1], "UTF-8") } }
        return when {
            path.endsWith("/transcript") -> {
                val page = BenchFixture.page(
                    before = params["before"]?.toLongOrNull(),
                    limit = params["limit"]?.toIntOrNull() ?: 80,
                    after = params["after"]?.toLongOrNull()
                )
                ByteArrayInputStream(JSONArray(page.map { JSONObject(it) }).toString().toByteArray())
            }
            path.endsWith("/events") ->
                openEventsStream(params["after"]?.toLongOrNull() ?: 0L)
            path.contains("/files/") -> {
                // This takes the text after the last "/files/", so ".../files/x/files/y" reads
                // "y".
                val rel = path.substringAfterLast("/files/")
                ByteArrayInputStream(
                    BenchFixture.fileBytes(rel)
                        ?: throw IOException("bench fixture has no file named $rel")
                )
            }
            else -> throw IOException("bench fixture has no route for $path")
        }
    }

    /**
     * Serves BenchFixture's lines after seq [after] as a text/event-stream. A
     * daemon thread writes each line as it appears, polling every 50ms, until
     * disconnect() interrupts it or the reader closes the pipe.
     */
    private fun openEventsStream(after: Long): InputStream {
        // The writer blocks once 64 KiB sit unread, until the reader drains them.
        val pipeIn = PipedInputStream(64 * 1024)
        val pipeOut = PipedOutputStream(pipeIn)
        var seq = after
        writer = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    for (line in BenchFixture.linesAfter(seq)) {
                        // The blank line after each data line ends one server-sent event per
                        // fixture line.
                        pipeOut.write("data: $line\n\n".toByteArray())
                        pipeOut.flush()
                        // Advancing seq to the last written line makes the next poll resume after
                        // it, so no line is sent twice.
                        seq = JSONObject(line).getLong("seq")
                    }
                    Thread.sleep(50)
                }
            } catch (_: InterruptedException) {
                // disconnect() -- the stream is being abandoned
            } catch (_: IOException) {
                // reader closed the pipe, same thing from this side
            } finally {
                try { pipeOut.close() } catch (_: IOException) {}
            }
        }.apply { isDaemon = true; start() }
        return pipeIn
    }
}
