package com.example.aiapp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler

private var installed = false

/**
 * Routes https connections to the fixture host, once per process; any other https host
 * fails with an IOException.
 */
@Synchronized
fun installFixtureNetworkOnce() {
    if (installed) return
    // The JVM accepts one stream handler factory per process and throws on a second call, which
    // this flag prevents.
    installed = true
    URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null else object : URLStreamHandler() {
            override fun openConnection(url: URL): HttpURLConnection {
                if (url.host != BenchFixture.FIXTURE_HOST) {
                    throw IOException(
                        "bench build's fixture network has no route to https host ${url.host} " +
                            "-- only ${BenchFixture.FIXTURE_HOST} is served"
                    )
                }
                return FixtureConnection(url)
            }
        }
    }
}
