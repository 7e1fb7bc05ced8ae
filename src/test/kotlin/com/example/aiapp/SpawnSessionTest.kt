/*
 * Tests the new-session form, opened with "+" and submitted with "Create", by checking the single
 * session the AiServer records. The rule here builds a models folder with one GGUF file and a
 * setup named "Home" in its own subfolder. The model key the form offers and sends is that file's
 * path relative to the models folder. Fields are scrolled to before use because the form can
 * extend past the screen. Leaving the form, seen as "New session" disappearing, is the sign that a
 * spawn succeeded.
 */
package com.example.aiapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.aiserver.AiServer

@RunWith(AndroidJUnit4::class)
class SpawnSessionTest {
    /** The stand-in with one setup and one local model, and the app enrolled with it. */
    private val standIn = StandInRule { folder ->
        val models = File(folder, "models")
        // The directories must exist before the model file inside them can be written.
        File(models, "acme/tiny-GGUF").mkdirs()
        File(models, "acme/tiny-GGUF/tiny-q4.gguf").writeBytes(ByteArray(4000))
        AiServer(listOf("Home" to File(folder, "home").apply { mkdirs() }), models)
    }
    private val server: AiServer get() = standIn.server

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openForm() {
        compose.onNodeWithText("+").performClick()
        // Waiting for the "claude" backend ensures the form has loaded what the setup offers.
        waitFor("claude")
    }

    /**
     * performScrollTo brings a field below the fold on screen; text input on it would fail
     * otherwise.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().performTextInput(text)

    private fun create() = compose.onNodeWithText("Create").performScrollTo().performClick()

    /**
     * Polls for the form's heading to vanish. A refused spawn keeps the form open, so this wait
     * runs out.
     */
    private fun leftTheForm() = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText("New session")).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun claudeSessionWithTitleAndModelOpensAndTheServerHasIt() {
        openForm()
        type("Title", "Fix the parser")
        type("Model", "sonnet")
        create()
        leftTheForm()
        val agent = server.sessions.single()
        // The permission mode is never chosen here, so "manual" is the value the session gets by
        // default.
        assertEquals(listOf("home", "claude", "Fix the parser", "sonnet", "manual"),
            listOf(agent.machine.id, agent.backend.name, agent.title, agent.model, agent.permissionMode))
    }

    @Test
    fun llamaSessionSendsTheModelKeyAndTheContextSize() {
        openForm()
        compose.onNodeWithText("llama").performClick()
        // The model file only shows once the llama backend is picked, so the test waits for it
        // before typing.
        waitFor("acme/tiny-GGUF/tiny-q4.gguf")
        type("Context size", "4096")
        create()
        leftTheForm()
        val agent = server.sessions.single()
        // The context size arrives in params as the string "4096", not as a number.
        assertEquals(listOf("llama", "acme/tiny-GGUF/tiny-q4.gguf", mapOf("contextSize" to "4096")),
            listOf(agent.backend.name, agent.model, agent.params))
    }

    @Test
    fun refusedSpawnShowsItsErrorOnTheFormAndCanBeTriedAgain() {
        // Every POST /sessions now fails with 503 and this message. allow lifts that, so the
        // second Create succeeds, and a count of one shows the refused attempt left no session
        // behind.
        server.refuse("POST", "/sessions", "Home is busy right now", 503)
        openForm()
        create()
        waitFor("Home is busy right now")
        server.allow("POST", "/sessions")
        create()
        leftTheForm()
        assertEquals(1, server.sessions.size)
    }
}
