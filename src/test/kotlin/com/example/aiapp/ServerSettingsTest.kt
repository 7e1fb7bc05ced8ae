/*
 * Drives MainActivity's server screen on a fresh install. fill clears Host and Port, types new
 * values, types a token only when one is given, and then presses Save through its semantics click
 * action. The tests check the validation messages for a missing token and a port out of range.
 * They also check that loadServerSettings returns what was saved, while the raw "server"
 * SharedPreferences values never contain the token's text.
 */
package com.example.aiapp

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.wgapplink.ServerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ServerSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(KeyStoreRule()).around(compose)

    private fun fill(host: String, port: String, token: String) {
        compose.onNodeWithText("Host").performTextClearance()
        compose.onNodeWithText("Host").performTextInput(host)
        compose.onNodeWithText("Port").performTextClearance()
        compose.onNodeWithText("Port").performTextInput(port)
        // Host and Port are cleared first because they can hold earlier values. Token is only
        // appended to and is left alone when empty.
        if (token.isNotEmpty()) compose.onNodeWithText("Token").performTextInput(token)
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun freshInstallAsksForTheServerAndChecksTheFields() {
        compose.onNodeWithText("Server").assertExists()
        // A valid host and port with no token must give the token message.
        fill("127.0.0.1", "8443", "")
        compose.onNodeWithText("Token is required -- scan the server's QR or paste it").assertExists()
        // 70000 is above 65535, so the port message appears even though a token is now given.
        fill("127.0.0.1", "70000", "secret-token")
        compose.onNodeWithText("Port must be 1-65535").assertExists()
    }

    @Test
    fun savedSettingsComeBackWithTheTokenEncrypted() {
        fill("127.0.0.1", "9443", "secret-token")
        compose.waitForIdle()
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(ServerSettings("127.0.0.1", 9443, "secret-token"), loadServerSettings(context))
        val stored = context.getSharedPreferences("server", Context.MODE_PRIVATE).all.values.joinToString()
        // The joined stored values double as the failure message, so a failing run shows what was
        // written.
        assertFalse(stored, "secret-token" in stored)
    }
}
