// The plain stand-in of ai-server for runs and tests: the route from the app's https://host:port
// requests to the stand-in's plain HTTP on the same loopback host and port.
package stubs.aiserver

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LoopbackHttps {
    /** Set in the JVM's own properties, which every class loader (and test sandbox) shares. */
    private const val MARK = "stubs.aiserver.loopbackHttps"

    /**
     * Installs the JVM's one stream handler factory, once per JVM. It holds no state: each
     * https URL to 127.0.0.1 or localhost opens as http on the same host and port, and any other
     * https host fails when it connects, as an unreachable host does.
     */
    @Synchronized
    fun install() {
        if (System.getProperty(MARK) != null) return
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Handler() else null }
        System.setProperty(MARK, "installed")
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = route(url) { it.openConnection() }

        override fun openConnection(url: URL, proxy: Proxy): URLConnection = route(url) { it.openConnection(proxy) }

        /** A loopback host [open]s as http on the same host and port; any other host is unrouted. */
        private fun route(url: URL, open: (URL) -> URLConnection): URLConnection =
            if (url.host == "127.0.0.1" || url.host == "localhost") {
                Routed(url, open(URL("http", url.host, url.port, url.file)) as HttpURLConnection)
            } else {
                Unrouted(url)
            }
    }

    /**
     * The JDK's plain connection, handed on call by call. Cut off by disconnect() from another
     * thread, a device's connection fails with an IOException; the JDK's can fail with a runtime
     * exception instead, which this turns into that IOException.
     */
    private class Routed(url: URL, private val plain: HttpURLConnection) : HttpURLConnection(url) {
        @Volatile private var cut = false

        private fun <T> io(step: () -> T): T =
            try {
                step()
            } catch (error: RuntimeException) {
                if (!cut) throw error
                throw IOException("disconnected", error)
            }

        override fun setRequestMethod(method: String) {
            plain.requestMethod = method
        }

        override fun setConnectTimeout(timeout: Int) {
            plain.connectTimeout = timeout
        }

        override fun setReadTimeout(timeout: Int) {
            plain.readTimeout = timeout
        }

        override fun setRequestProperty(key: String, value: String?) = plain.setRequestProperty(key, value)

        override fun setDoOutput(doOutput: Boolean) {
            plain.doOutput = doOutput
        }

        override fun setChunkedStreamingMode(chunkLength: Int) = plain.setChunkedStreamingMode(chunkLength)

        override fun connect() = io { plain.connect() }

        override fun getOutputStream(): OutputStream = io { plain.outputStream }

        override fun getResponseCode(): Int = io { plain.responseCode }

        override fun getInputStream(): InputStream = io { plain.inputStream }

        override fun getErrorStream(): InputStream? = plain.errorStream

        override fun disconnect() {
            cut = true
            plain.disconnect()
        }

        override fun usingProxy() = plain.usingProxy()
    }

    /** A connection to any other host: it takes its settings, and sends nothing anywhere. */
    private class Unrouted(url: URL) : HttpURLConnection(url) {
        private fun refuse(): Nothing =
            throw IOException("Only loopback hosts are routed in runs and tests, not ${url.host}")

        override fun connect() {
            refuse()
        }

        override fun getInputStream(): InputStream = refuse()

        override fun getOutputStream(): OutputStream = refuse()

        override fun getResponseCode(): Int = refuse()

        override fun disconnect() {}

        override fun usingProxy() = false
    }
}
