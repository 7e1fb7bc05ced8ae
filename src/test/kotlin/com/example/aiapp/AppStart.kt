package com.example.aiapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the stand-in ai-server, then the real MainActivity under Robolectric opened
 * with the stand-in's enrollment link; writes a screenshot of what it shows to
 * target/screenshot.png. Not a test: run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val standIn = StandInRule(enrolled = false)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun start() {
        println("Stand-in ai-server: ${standIn.server.enrollLink}")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(standIn.server.enrollLink))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForIdle()
            // Lets the first requests to the stand-in come back before the picture is taken.
            Thread.sleep(2_000)
            compose.waitForIdle()
            val shot = File("target/screenshot.png")
            shot.outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Screenshot of the app's screen: ${shot.absolutePath}")
        }
    }
}
