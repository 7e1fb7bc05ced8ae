package com.example.aiapp

import android.content.Context
import com.example.wgapplink.ServerSettings
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException

/**
 * A chat session's view of the transcript: the on-disk [cache] plus the live stream.
 */
class TranscriptSource(private val settings: ServerSettings, private val sessionId: String, val cache: SessionCache) {
    /** The live stream currently running, if any. */
    private val stream = AtomicReference<EventStream?>(null)

    /** The newest cached page, or null when there is no cache yet. */
    fun cachedOpening(limit: Int = OPENING_WINDOW): List<SeqEvent>? {
        cache.tail() ?: return null
        val page = cache.newest(limit)
        if (page.isEmpty()) return null
        return try {
            page.map(::parseSeqEvent)
        } catch (e: JSONException) {
            // A cached line that can no longer be read invalidates the cache.
            cache.purge()
            // Returning null after the purge makes the caller fall back to the server.
            null
        }
    }

    /**
     * Whether the cache still matches the server: the event right behind the cached tail must
     * be the tail itself. Purges the cache when it doesn't match.
     */
    suspend fun probe(): Boolean {
        val newest = cache.tail() ?: return false
        // Asking for one event before tail seq + 1 returns the server's copy of the cached tail
        // event, if the server still has it.
        val ahead = fetchTranscript(settings, sessionId, newest.seq + 1, 1)
        val proven = ahead.size == 1 && try {
            // A cached tail line that no longer parses counts as a mismatch, so the cache is
            // purged.
            ahead[0].second == parseSeqEvent(newest.line)
        } catch (e: JSONException) {
            false
        }
        if (!proven) cache.purge()
        return proven
    }

    /** The newest transcript page (server tail), oldest event first. */
    suspend fun fetchOpening(): List<SeqEvent> {
        DebugStats.count("transcript page from server")
        val page = fetchTranscript(settings, sessionId, null, OPENING_WINDOW)
        page.forEach { (wireLine, event) -> cache.append(wireLine, event.seq) }
        cache.flush()
        return page.map { it.second }
    }

    /** One page older than [before], from the cache when it has it, otherwise from the server. */
    suspend fun page(before: Long, limit: Int, coalesce: Boolean): List<SeqEvent> {
        val local = cache.page(before, limit, coalesce)
        if (local != null) {
            DebugStats.count("transcript page from cache")
            try {
                return local.map { parseSeqEvent(it) }
            } catch (e: JSONException) {
                // A cached line that can no longer be read invalidates the cache; the page comes
                // from the server instead.
                cache.purge()
            }
        }
        DebugStats.count("transcript page from server")
        // Tell the server how far the cache already covers.
        val covered = cache.coveredUpTo(before)?.let { it - 1 }
        val page = fetchTranscript(settings, sessionId, before, limit, coalesce, covered)
        // Store the fetched page over what was cached.
        if (page.isNotEmpty()) cache.storePage(
            page.map { it.first },
            page.first().second.seq,
            before,
            coalesce,
        )
        return page.map { it.second }
    }

    /**
     * Run the live stream from [after], caching the raw lines as they arrive. Any stream
     * that was running before is closed.
     */
    fun follow(after: Long, onOpen: () -> Unit, onReset: () -> Unit, onEvent: (SeqEvent) -> Unit) {
        val stream = EventStream(settings, sessionId)
        // The new stream is registered before it runs, so a later follow() or close() can stop it;
        // the previous stream is closed only after it has been replaced.
        this.stream.getAndSet(stream)?.close()
        try {
            stream.run(after, onOpen, onReset) { wireLine, event ->
                cache.append(wireLine, event.seq)
                // Status events are written to disk right away.
                if (event.event is SessionEvent.Status) cache.flush()
                onEvent(event)
            }
        } finally {
            // Write whatever the cache still holds once the stream ends.
            cache.flush()
        }
    }

    /** Stop the stream and write out the cache. */
    fun close() {
        stream.getAndSet(null)?.close()
        cache.flush()
    }
}

private const val CACHE_VERSION = "v1"

/**
 * Where this host's transcripts live: under cacheDir, keyed by the server's host and port.
 *
 * Version directories that aren't current are deleted on sight.
 */
fun cacheRoot(context: Context, settings: ServerSettings): File {
    val versions = File(context.cacheDir, "transcripts")
    // Runs on every call; any entry under transcripts other than the current version, file or
    // directory, is removed.
    versions.listFiles()?.forEach { if (it.name != CACHE_VERSION) it.deleteRecursively() }
    // Each host and port pair gets its own directory, so transcripts from different servers never
    // mix.
    return File(versions, "$CACHE_VERSION/${settings.host}_${settings.port}")
}

/** How much the UI loads at once. */
private const val OPENING_WINDOW = 80
