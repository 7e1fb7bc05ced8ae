/*
 * Checks the ways an enrollment code reaches MainActivity: a VIEW intent carrying the link, a QR
 * scan result, and a link lacking a field. StandInRule, outer in the chain, is built with enrolled
 * = false, so the app starts with no saved settings. Each test ends by comparing
 * loadServerSettings with the rule's settings, or with null when the code is refused.
 */
package com.example.aiapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class EnrollmentTest {
    private val standIn = StandInRule(enrolled = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun openLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java)
        // Idling the main looper lets the activity handle the intent and show its toast before the
        // scenario closes.
        ActivityScenario.launch<MainActivity>(intent).use { ShadowLooper.idleMainLooper() }
    }

    @Test
    fun theServersLinkEnrollsTheApp() {
        openLink(standIn.server.enrollLink)
        assertEquals("Enrolled with https://127.0.0.1:${standIn.server.port}", ShadowToast.getTextOfLatestToast())
        assertEquals(standIn.settings, loadServerSettings(context))
    }

    @Test
    fun aScannedCodeEnrollsTheApp() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Scan server's QR code").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // The scanner is started as an activity for result; the test picks that request up and
        // answers it with SCAN_RESULT holding the link.
        val scan = shadowOf(compose.activity).nextStartedActivityForResult
        val result = Intent().putExtra("SCAN_RESULT", standIn.server.enrollLink)
        shadowOf(compose.activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
        // Waits for the app to handle the result before the saved settings are read.
        compose.waitForIdle()
        assertEquals(standIn.settings, loadServerSettings(context))
    }

    @Test
    fun anotherLinkIsNotAnEnrollmentCode() {
        // Host and port but no token: the code must be refused and nothing saved.
        openLink("aiapp://enroll?host=127.0.0.1&port=8443")
        assertEquals("Not a valid enrollment code", ShadowToast.getTextOfLatestToast())
        assertNull(loadServerSettings(context))
    }
}
