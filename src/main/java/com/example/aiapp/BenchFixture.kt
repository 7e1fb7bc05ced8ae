package com.example.aiapp

import android.content.Context
import com.example.wgapplink.ServerSettings
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The transcript and the images of the bench build, served entirely from APK assets --
 * no server, no network.
 */
object BenchFixture {
    const val FIXTURE_HOST = "bench.fixture.invalid"
    const val FIXTURE_PORT = 1
    const val SESSION_ID = "bench-fixture-session"

    private const val BACKLOG_COUNT = 3200

    /** Server settings pointing at the fixture host. */
    val settings = ServerSettings(FIXTURE_HOST, FIXTURE_PORT, "bench")

    @Volatile private var loaded = false
    private val log = CopyOnWriteArrayList<Pair<String, SeqEvent>>()
    private var streamTail: List<Pair<String, SeqEvent>> = emptyList()
    private val images = mutableMapOf<String, ByteArray>()

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        val parsed = context.assets.open("transcript.jsonl").bufferedReader()
            .readLines().filter { it.isNotBlank() }.map { it to parseSeqEvent(it) }
        // A transcript of at most 3200 lines lands wholly in the log and leaves the stream tail
        // empty.
        log.addAll(parsed.take(BACKLOG_COUNT))
        // Events past the backlog are held back and only enter the log one at a time
        // through pushNextLiveEvent().
        streamTail = parsed.drop(BACKLOG_COUNT)
        for (name in listOf("bench1.png", "bench2.png")) {
            images[name] = context.assets.open(name).use { it.readBytes() }
        }
        loaded = true
    }

    /** Events left in the stream tail. */
    fun remainingStreamEvents(): Int = streamTail.size

    /**
     * Moves the next event of the stream tail into the log; returns false when the
     * tail is empty.
     */
    fun pushNextLiveEvent(): Boolean {
        val next = streamTail.firstOrNull() ?: return false
        streamTail = streamTail.drop(1)
        log.add(next)
        return true
    }

    /** Clears the log and reloads the transcript, which also resets the stream tail. */
    @Synchronized
    fun resetToBacklog(context: Context) {
        // Clearing the flag makes the nested ensureLoaded read the assets again; the lock is
        // reentrant, so that call runs under the same monitor.
        loaded = false
        log.clear()
        ensureLoaded(context)
    }

    fun fileBytes(name: String): ByteArray? = images[name]

    fun linesAfter(after: Long): List<String> =
        log.filter { it.second.seq > after }.map { it.first }

    fun page(before: Long?, limit: Int, after: Long?): List<String> {
        // With no before, the end is one past the newest seq so the newest event is included, and
        // an empty log gives 1. For seqs 5, 6, 7 with limit 2, the page holds 6 and 7.
        val end = before ?: (log.lastOrNull()?.second?.seq?.plus(1) ?: 1)
        return log.filter { (_, e) ->
            e.seq < end && (after == null || e.seq > after)
        }.takeLast(limit).map { it.first }
    }
}
