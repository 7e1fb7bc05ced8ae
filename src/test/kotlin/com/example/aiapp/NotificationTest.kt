/*
 * Runs NotificationService under Robolectric against standIn's server and checks what it posts.
 * Each service test grants POST_NOTIFICATIONS, starts the service, and waits until the server has
 * recorded a request to /notifications. It then spawns an agent and makes it take turns so that
 * frames arrive. Posted notifications are found in the shadow NotificationManager by their tag,
 * which equals the agent's id. The screen tests launch MainActivity and hold the Compose clock
 * still, so an in-app banner can be caught before it goes. The last test calls the parsing and
 * intent helpers directly.
 */
package com.example.aiapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stubs.aiserver.Agent
import stubs.aiserver.dataFrame

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    /**
     * standIn is the outer rule of the chain, so its server is up before the compose rule starts
     * and is torn down after it.
     */
    private val standIn = StandInRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every read asks the shadow for its current activeNotifications instead of
     * keeping a snapshot.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The title given here comes back as the notification's title in the first test.
     */
    private fun spawn(title: String): Agent =
        standIn.server.spawn(JSONObject().put("setup", "lab").put("provider", "claude").put("title", title))

    /**
     * Polls done() against a 10-second wall-clock limit and fails through check with an
     * IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Runs whatever is queued on Robolectric's paused main looper, so work posted there
            // can happen between checks.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The service as the app starts it, once its stream to the stand-in is open. */
    private fun startService(): ServiceController<NotificationService> {
        // The permission is granted before the service exists, so nothing it posts is refused for
        // lack of it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationService.sync(app)
        // Flags 0, startId 1. The second test calls startCommand again with startId 2 to model a
        // repeated start of the same instance.
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1)
        waitFor("the stream") { standIn.server.calls.any { it.path == "/notifications" } }
        // The wait above only shows that the request arrived. This fixed pause comes before any
        // turn can produce a frame.
        Thread.sleep(200)
        return service
    }

    /**
     * A single message with no attachments, then settle, so that the turn has ended before the
     * caller checks for a notification.
     */
    private fun turn(agent: Agent) {
        agent.message("hello", emptyList())
        agent.settle()
    }

    /**
     * Notifications are tagged with the session id, so filtering by tag isolates this agent's
     * posts.
     */
    private fun posted(agent: Agent) = manager.activeNotifications.filter { it.tag == agent.id }

    @Test
    fun aFinishedTurnPostsOneNotificationPerSession() {
        val service = startService()
        val agent = spawn("Fix the build")
        turn(agent)
        // The second turn and the 300 ms pause check that a repeat replaces the first notification
        // under the same tag rather than adding another, so exactly 1 remains.
        waitFor("the notification") { posted(agent).isNotEmpty() }
        turn(agent)
        Thread.sleep(300)
        assertEquals(1, posted(agent).size)
        val extras = posted(agent).single().notification.extras
        // "android.title" and "android.text" are the framework's Notification.EXTRA_TITLE and
        // EXTRA_TEXT keys.
        assertEquals("Fix the build", extras.getString("android.title"))
        assertEquals("Waiting for you", extras.getCharSequence("android.text").toString())
        service.destroy()
    }

    @Test
    fun theStreamOutlivesABadFrameAndARepeatedStartKeepsOneStream() {
        val service = startService()
        // A frame that has a title but no sessionId goes first. The notification that appears
        // later shows the stream kept reading past it.
        standIn.server.notifications.send(dataFrame(JSONObject().put("title", "no session")))
        val agent = spawn("Fix the build")
        turn(agent)
        waitFor("the notification after a bad frame") { posted(agent).isNotEmpty() }

        service.startCommand(0, 2)
        // The restart opens a new request to /notifications, so the recorded count reaches 2.
        waitFor("the second stream") { standIn.server.calls.count { it.path == "/notifications" } == 2 }
        Thread.sleep(1_000)
        // After a second of wall time, only one stream is still open on the server, so the earlier
        // one was closed rather than left running next to the new one.
        assertEquals(1, standIn.server.notifications.open)
        service.destroy()
    }

    @Test
    fun nothingIsPostedWhileThatSessionsScreenIsOpen() {
        val agent = spawn("Fix the build")
        ActivityScenario.launch<MainActivity>(sessionIntent(app, agent.id)).use {
            // Once the screen has requested this session's events, its screen is known to be open
            // before the service starts.
            compose.waitUntil(10_000) { standIn.server.calls.any { it.path.startsWith("/sessions/${agent.id}/events") } }
            val service = startService()
            // With the clock frozen, the ten frames advanced by hand are all the UI time that
            // passes. Neither a system notification nor a "Waiting for you" banner may appear in
            // that window.
            compose.mainClock.autoAdvance = false
            turn(agent)
            Thread.sleep(500)
            repeat(10) { compose.mainClock.advanceTimeByFrame() }
            assertEquals(0, posted(agent).size)
            assertEquals(0, compose.onAllNodes(hasText("Waiting for you")).fetchSemanticsNodes().size)
            service.destroy()
        }
    }

    @Test
    fun withTheAppInFrontTheFrameIsABannerThatOpensTheSession() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val service = startService()
            val agent = spawn("Fix the build")
            // The banner lives six seconds of the test clock: frames advance by hand meanwhile.
            compose.mainClock.autoAdvance = false
            turn(agent)
            val end = System.currentTimeMillis() + 10_000
            // Each pass advances a single frame and then sleeps, so the banner is caught well
            // within its lifetime. The loop fails after 10 seconds of wall time.
            while (compose.onAllNodes(hasText("Waiting for you")).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for the banner" }
                compose.mainClock.advanceTimeByFrame()
                Thread.sleep(20)
            }
            // Invokes the node's click action directly instead of injecting a touch.
            compose.onNodeWithText("Waiting for you").performSemanticsAction(SemanticsActions.OnClick)
            // Automatic frames resume so the navigation that the click starts can finish. Reaching
            // the session's events request shows the banner opened that session.
            compose.mainClock.autoAdvance = true
            compose.waitUntil(10_000) { standIn.server.calls.any { it.path.startsWith("/sessions/${agent.id}/events") } }
            assertEquals(0, posted(agent).size)
            service.destroy()
        }
    }

    @Test
    fun framesAndTheirLines() {
        // All four fields are read. Here "at" is the double 1.5.
        val frame = parseNotification("""{"sessionId":"s1","title":"Fix the build","kind":"awaitingInput","at":1.5}""")
        assertEquals(SessionNotification("s1", "Fix the build", "awaitingInput", 1.5), frame)
        // A frame without "at" parses with at equal to 0.0.
        assertEquals(0.0, parseNotification("""{"sessionId":"s1","title":"t","kind":"exited"}""").at, 0.0)
        // A frame without "title" fails with JSONException instead of parsing.
        assertThrows(JSONException::class.java) { parseNotification("""{"sessionId":"s1","kind":"exited"}""") }
        assertEquals("Waiting for you", attentionLine("awaitingInput"))
        assertEquals("Finished", attentionLine("exited"))
        // notifiedSessionId reads the id back out of the data Uri that sessionIntent builds, so
        // the two form a round trip.
        assertTrue(notifiedSessionId(sessionIntent(app, "s1").data!!) == "s1")
    }
}
