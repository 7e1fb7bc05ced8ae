package com.example.aiapp

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.wgapplink.ServerSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONException

/**
 * Holds the notification stream open while the service runs, so a session
 * that needs you can find you.
 *
 * The service does no protocol work of its own: it keeps the channel open and
 * hands each frame to [show].
 *
 * Started and stopped with the server settings; stops itself when there is
 * nothing to do.
 */
class NotificationService : Service() {

    /** The stream currently open, so [onDestroy] can cut it off a blocked read. */
    @Volatile
    private var stream: HttpURLConnection? = null

    /**
     * Set by [onDestroy]. The reader thread checks it between lines, between attempts and before
     * each pause.
     */
    @Volatile
    private var stopping = false

    /** The reader thread following the stream, so a repeated start can end it. */
    @Volatile
    private var reader: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val settings = loadServerSettings(this) ?: run {
            // Nothing paired means nothing to deliver for. Stop rather than sit
            // holding a connection nobody asked for.
            stopSelf()
            return START_NOT_STICKY
        }

        // Starts the foreground state at once, because a service launched through
        // startForegroundService must do so promptly or the system stops the app.
        ServiceCompat.startForeground(
            this, ONGOING_ID, ongoingNotification(), foregroundType(),
        )
        // A repeated start (new settings, say) replaces the reader rather than adding one beside
        // it: the interrupt ends its pause, the disconnect its read.
        reader?.interrupt()
        stream?.disconnect()
        // The read blocks indefinitely, so it runs on its own thread. As a daemon, it never keeps
        // the process alive by itself.
        reader = thread(isDaemon = true, name = "ai-app-notifications") { follow(settings) }
        // If the system kills the service, it recreates it with a null intent. Settings are
        // reloaded above either way, so the intent is never needed.
        return START_STICKY
    }

    override fun onDestroy() {
        stopping = true
        // Disconnecting from this thread makes the blocked read throw. [follow] catches that, sees
        // [stopping] and returns without pausing.
        stream?.disconnect()
    }

    /** Keeps the stream open, reopening it after a pause whenever it ends or drops. */
    private fun follow(settings: ServerSettings) {
        while (!stopping) {
            try {
                readStream(settings)
            } catch (cause: IOException) {
                // The connection dropped or was refused; try again after the pause.
            }
            // Checked again so that a stop during the read does not wait out a full pause first.
            if (stopping) return
            try {
                Thread.sleep(RECONNECT_DELAY_MS)
            } catch (cause: InterruptedException) {
                return
            }
        }
    }

    private fun readStream(settings: ServerSettings) {
        val connection = (URL(settings.baseUrl + "/notifications")
            .openConnection() as HttpURLConnection)
        // Published before connecting, so [onDestroy] can cut off a connect or response wait as
        // well as a read.
        stream = connection
        try {
            connection.applyPinnedTls()
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            // Zero means wait forever: the stream may sit idle between frames. A drop surfaces
            // only as an IOException or as the end of the stream.
            connection.readTimeout = 0
            connection.setRequestProperty("Authorization", "Bearer ${settings.token}")
            connection.setRequestProperty("Accept", "text/event-stream")

            // Reading responseCode sends the request, so every header must be set above this
            // point.
            if (connection.responseCode != 200) {
                throw IOException("HTTP ${connection.responseCode} for the notification stream")
            }

            val reader = connection.inputStream.bufferedReader()
            val frame = StringBuilder()
            while (!stopping) {
                // After a clean end, [follow] pauses and opens a new stream.
                val line = reader.readLine() ?: return // ended cleanly
                when {
                    // A blank line ends one frame. Blank lines with no data before them post
                    // nothing.
                    line.isEmpty() -> {
                        if (frame.isNotEmpty()) {
                            // A frame that doesn't parse is skipped; the stream goes on.
                            val parsed = try {
                                parseNotification(frame.toString())
                            } catch (e: JSONException) {
                                null
                            }
                            parsed?.let(::show)
                            frame.clear()
                        }
                    }
                    // Each data line is trimmed and joined end to end with the one before, so
                    // "data: {...}" contributes "{...}".
                    line.startsWith("data:") ->
                        frame.append(line.removePrefix("data:").trim())
                    // Every other line is ignored.
                }
            }
        } finally {
            connection.disconnect()
            // Cleared on every exit so [onDestroy] never disconnects a finished connection; a
            // replaced reader leaves its successor's in place.
            if (stream === connection) stream = null
        }
    }

    /**
     * Shows one notification, unless it is about the screen in front of you —
     * then there is nothing of yours to announce.
     */
    private fun show(notification: SessionNotification) {
        if (NotificationService.isOnScreen(notification.sessionId)) return
        // Where the app is up and listening, hand the frame over rather than
        // post a notification.
        if (NotificationService.handOver(notification)) return

        val manager = NotificationManagerCompat.from(this)
        // Without permission a notification goes quietly unshown. The service
        // keeps listening, so allowing it later starts working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Notifications can be turned off for the app on any version, not only where the
        // permission exists.
        if (!manager.areNotificationsEnabled()) return

        // Every session shares request code 0. Their intents still stay distinct because each
        // carries its own session URI, which is part of intent equality.
        val tap = PendingIntent.getActivity(
            this,
            0,
            sessionIntent(this, notification.sessionId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // "at" is in seconds, so 1.5 becomes 1500 ms. A frame without it shows the epoch.
        val posted = NotificationCompat.Builder(this, ALERT_CHANNEL)
            .setContentTitle(notification.title)
            .setContentText(attentionLine(notification.kind))
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setWhen((notification.at * 1000).toLong())
            .setShowWhen(true)
            .build()

        // One notification per session: when two things ask for you in the
        // same session, the newer one stands rather than stacking up.
        manager.notify(notification.sessionId, ALERT_ID, posted)
    }

    /**
     * From API 34, a foreground service must declare a type. Below that, 0 declares none.
     */
    private fun foregroundType() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
    } else {
        0
    }

    /**
     * PRIORITY_MIN applies before channels existed. From Android 8, the channel's IMPORTANCE_MIN
     * governs instead.
     */
    private fun ongoingNotification(): Notification =
        NotificationCompat.Builder(this, ONGOING_CHANNEL)
            .setContentTitle("Watching for sessions that need you")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

    companion object {
        private const val ONGOING_CHANNEL = "connection"
        private const val ALERT_CHANNEL = "sessions"

        private const val ONGOING_ID = 1
        // Alerts share this id and are told apart by their session tag, so it only has to differ
        // from [ONGOING_ID].
        private const val ALERT_ID = 2

        /** How long to wait before reopening a stream that ended or dropped. */
        private const val RECONNECT_DELAY_MS = 5_000L

        /** Frames handed to the open app instead of being posted as notifications. */
        private val toApp = MutableSharedFlow<SessionNotification>(extraBufferCapacity = 8)

        /**
         * What the screen has to collect. A screen that is open needs no alert
         * of its own.
         */
        val forTheScreen: SharedFlow<SessionNotification> = toApp.asSharedFlow()

        /** The session whose screen is in front of you, if any. */
        @Volatile
        private var onScreen: String? = null

        /**
         * Starts the service when server settings exist, creating the
         * notification channels first, and stops it when they do not.
         */
        fun sync(context: Context) {
            val service = Intent(context, NotificationService::class.java)
            if (loadServerSettings(context) == null) {
                context.stopService(service)
                return
            }
            // Channels must exist before the service posts its ongoing notification. Recreating an
            // existing channel leaves the user's settings for it in place.
            createChannels(context)
            ContextCompat.startForegroundService(context, service)
        }

        private fun createChannels(context: Context) {
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(
                    ALERT_CHANNEL,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT,
                ).setName("Sessions needing attention").build()
            )
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(
                    ONGOING_CHANNEL,
                    NotificationManagerCompat.IMPORTANCE_MIN,
                ).setName("Staying connected").build()
            )
        }

        /** Whether [sessionId]'s screen is being watched right now, so an alert about it would go unseen. */
        private fun isOnScreen(sessionId: String): Boolean = onScreen == sessionId

        /**
         * Offers a frame to a subscribed screen, reporting whether one received it.
         *
         * `tryEmit` reports success even with no subscriber, so the
         * subscription count is checked first — nothing subscribed means
         * nothing to hand over.
         */
        private fun handOver(notification: SessionNotification): Boolean =
            toApp.subscriptionCount.value > 0 && toApp.tryEmit(notification)

        /**
         * Records that [sessionId]'s screen is in front, and clears any alert
         * already pending for it: arriving there is seeing it.
         */
        fun showing(context: Context, sessionId: String) {
            onScreen = sessionId
            // Uses the same tag and id as the notify call in [show], so it removes exactly that
            // session's alert.
            NotificationManagerCompat.from(context).cancel(sessionId, ALERT_ID)
        }

        fun stoppedShowing(sessionId: String) {
            // Only clears its own session, so a screen leaving after another has arrived does not
            // wipe the newer one.
            if (onScreen == sessionId) onScreen = null
        }
    }
}
