package com.example.aiapp

import android.util.Log
import java.io.File

/**
 * On-disk cache of transcript chunks: one directory per session id.
 */
class TranscriptCache(
    private val root: File,
    private val warn: (String) -> Unit = { Log.w("ai-app", it) },
) {
    /** The directory for one session. */
    fun session(id: String): SessionCache =
        SessionCache(File(root, id), warn)

    /** Removes every session directory except [ids]. */
    fun retainOnly(ids: Set<String>) =
        guardIo(Unit, warn) {
            sessionDirs().forEach { dir ->
                if (dir.name !in ids) dir.deleteRecursively()
            }
        }

    /**
     * Evicts least-recently-written session directories until the cache fits
     * [budget], never touching [keep].
     */
    fun evictToBudget(keep: String, budget: Long = CACHE_BUDGET_BYTES) =
        guardIo(Unit, warn) {
            // Oldest lastModified comes first, so the least recently written sessions are removed
            // first.
            val dirs = sessionDirs().sortedBy { it.lastModified() }
            var total = dirs.sumOf(::sizeOf)
            dirs.forEach { dir ->
                if (total <= budget) return@guardIo
                if (dir.name == keep) return@forEach
                val size = sizeOf(dir)
                // Total shrinks only on a complete delete, so a partly deleted directory is still
                // counted at its old size.
                if (dir.deleteRecursively()) total -= size
            }
        }

    /** Removes the whole cache. */
    fun purgeAll() =
        guardIo(Unit, warn) { root.deleteRecursively() }

    // A missing or unreadable root gives no sessions, and plain files are ignored.
    private fun sessionDirs(): List<File> =
        root.listFiles()?.filter(File::isDirectory).orEmpty()
}
