package com.example.aiapp

import androidx.test.core.app.ApplicationProvider
import com.example.wgapplink.ServerSettings
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import stubs.aiserver.AiServer
import stubs.aiserver.LoopbackHttps
import stubs.keystore.AndroidKeyStoreStub

/** Registers the AndroidKeyStore stand-in before the activity starts. */
class KeyStoreRule : ExternalResource() {
    override fun before() = AndroidKeyStoreStub.install()
}

/**
 * The stand-in ai-server on a fresh folder, by default with one setup "lab" there, and the app's
 * https routed to it. With [enrolled], its settings are saved before the activity starts, as after
 * an enrollment.
 */
class StandInRule(
    private val enrolled: Boolean = true,
    private val serve: (File) -> AiServer = { folder -> AiServer(listOf("lab" to folder)) },
) : ExternalResource() {
    val folder: File = Files.createTempDirectory("lab").toFile()
    lateinit var server: AiServer

    val settings: ServerSettings get() = ServerSettings("127.0.0.1", server.port, server.token)

    override fun before() {
        AndroidKeyStoreStub.install()
        LoopbackHttps.install()
        server = serve(folder).start()
        if (enrolled) saveServerSettings(ApplicationProvider.getApplicationContext(), settings)
    }

    override fun after() {
        server.stop()
        folder.deleteRecursively()
    }
}
