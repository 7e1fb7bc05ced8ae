package com.example.aiapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.aiserver.Agent

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    @get:Rule
    val standIn = StandInRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun spawn(title: String): Agent =
        standIn.server.spawn(JSONObject().put("setup", "lab").put("provider", "claude").put("title", title))

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun turn(agent: Agent) {
        agent.message("hello", emptyList())
        agent.settle()
    }

    @Test
    fun aFinishedTurnPostsOneNotificationPerSession() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationService.sync(app)
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1)
        val agent = spawn("Fix the build")
        waitFor("the stream") { standIn.server.calls.any { it.path == "/notifications" } }
        Thread.sleep(200)
        turn(agent)
        waitFor("the notification") { manager.allNotifications.size > 1 }
        turn(agent)
        Thread.sleep(300)
        val posted = manager.activeNotifications.filter { it.tag == agent.id }
        assertEquals(1, posted.size)
        val extras = posted.single().notification.extras
        assertEquals("Fix the build", extras.getString("android.title"))
        assertEquals("Waiting for you", extras.getCharSequence("android.text").toString())
        service.destroy()
    }
}
